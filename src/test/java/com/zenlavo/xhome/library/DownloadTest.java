/*
 * Starts each download class on a URL, calls prepare and checks what the download hands to the
 * core. The handed-over player is read by reflection and its URL or position is compared with the
 * expected value. Rfp peer state is read through Rfp.getPeers, keyed by file name, so each rfp
 * test uses its own file name to keep sessions apart.
 */
package com.zenlavo.xhome.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyviria.download.AppleDownload;
import com.cyviria.download.AvDownload;
import com.cyviria.download.FyDownload;
import com.cyviria.download.LetvDownload;
import com.cyviria.download.RfpDownload;
import com.cyviria.ppcore.Apple;
import com.cyviria.ppcore.PPCore;
import com.cyviria.ppcore.Rfp;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Job 32: the com.cyviria.download sources on the ppcore stand-in. */
public class DownloadTest {

    /** The core's player the download holds (what the media core would play). */
    static Apple player(AppleDownload d) throws Exception {
        // The field is looked up on AppleDownload.class, so the helper works for every subclass
        // passed in, such as FyDownload or AvDownload.
        Field f = AppleDownload.class.getDeclaredField("mApple");
        f.setAccessible(true);
        return (Apple) f.get(d);
    }

    @Test
    public void fyPicksNumberBetweenWnasFieldsAndPlaysFyScheme() throws Exception {
        FyDownload d = new FyDownload();
        d.start("http://127.0.0.1:WNAS9000WNAS9002WNAS/live.flv");
        assertTrue(d.prepare());
        // The host carries 9000 and 9002 between WNAS markers, and the expected port is 9000 or
        // 9001, so the upper number is excluded.
        assertTrue(player(d).url, player(d).url.matches("fy://127\\.0\\.0\\.1:900[01]/live\\.flv"));
        Set<Integer> seen = new HashSet<>();
        // Two hundred draws make both 10 and 11 near certain to appear, and the exact set check
        // shows 12 is never drawn.
        for (int i = 0; i < 200; i++)
            seen.add(FyDownload.randomNum(10, 12));
        assertEquals(new HashSet<>(java.util.Arrays.asList(10, 11)), seen);
    }

    @Test
    public void letvAddsTimeAndKeyForStreamIdAndPlaysM3u8() throws Exception {
        LetvDownload d = new LetvDownload();
        d.start("letv://127.0.0.1/live?stream_id=42&ch=1");
        assertTrue(d.prepare());
        // The expected rewrite swaps letv for m3u8 and appends format, expect, a tm number and a
        // key after the original query.
        Matcher m = Pattern.compile("m3u8://127\\.0\\.0\\.1/live\\?stream_id=42&ch=1&format=0&expect=0&tm=(\\d+)&key=(\\w+)")
                .matcher(player(d).url);
        assertTrue(player(d).url, m.matches());
        // The key must match one recomputed from stream id 42 and the tm value parsed from the
        // URL.
        assertEquals(PPCore.getLetvKey("42", Integer.parseInt(m.group(1))), m.group(2));

        LetvDownload none = new LetvDownload();
        none.start("letv://127.0.0.1/live?ch=1&x=2");
        // A query without stream_id makes prepare fail.
        assertFalse(none.prepare());
    }

    @Test
    public void rfpRegistersPeersReportsProgressAndCastsLocally() throws Exception {
        RfpDownload d = new RfpDownload();
        d.start("rfp://file1?tracker=1:127.0.0.1:7000&sourcer=2:127.0.0.1:7001&relayer=3:127.0.0.1:7002"
                + "&peers=4:127.0.0.1:7003:alice,4:127.0.0.1:7004:bob,bad");
        // Peers are kept in the order given with their role names, and the malformed "bad" entry
        // is dropped.
        assertEquals("[1:tracker@127.0.0.1:7000, 2:sourcer@127.0.0.1:7001, 3:relayer@127.0.0.1:7002, "
                + "4:alice@127.0.0.1:7003, 4:bob@127.0.0.1:7004]", Rfp.getPeers("file1").toString());
        // Five registered peers give 5 × 65536; the single-peer session below gives 65536.
        assertEquals(5 * 65536, d.getRate2());
        // Polls until progress turns nonzero before prepare is called.
        while (d.getProgress2() == 0)
            Thread.sleep(5);
        assertTrue(d.prepare());
        assertEquals(PPCore.getHttpUrl() + "RfpCast/file1", player(d).url);

        d.release();
        assertEquals(0, d.getRate2());
        // the session ends once: a later stop leaves a new session of the same file alone
        RfpDownload again = new RfpDownload();
        again.start("rfp://file1?tracker=1:127.0.0.1:7000");
        // Stopping the already released session must not end the newer session on file1.
        d.stop();
        assertEquals(65536, again.getRate2());
        again.stop();
        assertTrue(Rfp.getPeers("file1").isEmpty());

        RfpDownload idle = new RfpDownload();
        idle.start("rfp://file2");
        assertFalse(idle.prepare());
    }

    @Test
    public void rfpTakesPeerPortsAbove32767() throws Exception {
        RfpDownload d = new RfpDownload();
        // Ports 40000 and 65535 lie above 32767 and must still register unchanged.
        d.start("rfp://file3?tracker=1:127.0.0.1:40000&peers=4:127.0.0.1:65535:carol");
        assertEquals("[1:tracker@127.0.0.1:40000, 4:carol@127.0.0.1:65535]", Rfp.getPeers("file3").toString());
        d.stop();
    }

    @Test
    public void appleXTakesFreshPlayerAfterSeekReportsDurationAndStops() throws Exception {
        AvDownload d = new AvDownload();
        d.start("http://127.0.0.1/v.mp4?duration=60000");
        assertTrue(d.prepare());
        Apple first = player(d);
        // Seeking releases the current player, and the next prepare builds a new one at the sought
        // position.
        d.seek(30000);
        assertTrue(first.isReleased());
        assertTrue(d.prepare());
        assertNotSame(first, player(d));
        assertEquals(30000, player(d).position);
        assertEquals(60000, d.getDuration2());

        Apple second = player(d);
        d.stop();
        assertTrue(second.isReleased());
        // Once stopped, prepare fails, and release clears the duration to zero.
        assertFalse(d.prepare());
        d.release();
        assertEquals(0, d.getDuration2());
    }
}
