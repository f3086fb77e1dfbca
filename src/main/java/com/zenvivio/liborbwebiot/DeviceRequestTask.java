package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DeviceRequestTask extends AsyncTask<String, Integer, Boolean> {
	private static final boolean debugEnabled = ZenvivioIOTManager.DEBUG;
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Written by sendRequest on the background thread and read by deliverResult after AsyncTask
	 * hands the result to the UI thread; it may still hold partial text when the result is false.
	 */
	private String response;
	private final String tag = getClass().getSimpleName();

	public interface RequestCallback {
		public void onReqComplete(boolean succ, String json);
	}

	/**
	 * Cleared in onCancelled; a cancelled AsyncTask never calls onPostExecute, so a cancelled
	 * request reports nothing.
	 */
	private RequestCallback callback = null;

	private RequestParams2 params;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public DeviceRequestTask(RequestParams2 params) {
		this.params = params;
		this.callback = this.params.callback;
	}

	/**
	 * Commands 1001 and 1004 read strings[0] and strings[1], so those calls need at least two
	 * arguments. Returns true only when a header and a non-empty body arrived.
	 */
	protected Boolean sendRequest(String... strings) {
		Socket socket = null;
		DataInputStream in = null;
		OutputStream out = null;
		InputStream fis = null;
		try {
			if (debugEnabled)
				Log.v(tag, "Connect to " + params.port);
			socket = new Socket("127.0.0.1", params.port);
			// A read blocked longer than 10 seconds throws SocketTimeoutException, an IOException,
			// so the request returns false.
			socket.setSoTimeout(10 * 1000);
			if (debugEnabled)
				Log.v(tag, "Connected: preparing data " + params.command);
            byte[] sbuf = null;
            out = socket.getOutputStream();
            in = new DataInputStream(socket.getInputStream());
            // The first read takes at most 2048 bytes: the 8-byte header plus up to 2040 body
            // bytes.
            byte[] rbuf = new byte[2048];
            int totalLen;
            if (params.command == 1000) {
                sbuf = new DeviceInfoRequest().getData();
            } else if (params.command == 1001) {
                sbuf = new DevicePairRequest(strings[0], strings[1]).getData();
            } else if (params.command == 1002) {
                sbuf = new CgiQueryRequest().getData();
            } else if (params.command == 1004) {
                sbuf = new RtspInfoRequest(strings[0], strings[1]).getData();
            } else if (params.command != 1003) {
                return false;
            }
            if (debugEnabled)
                Log.v(tag, "send:  \n" + PacketFormatter.format(tag, sbuf));

            if (params.command == 1003) {
                // send the file in framed chunks
                fis = new FileInputStream(new File(params.filePath));
                int count;
                // The buffer is reused, and the last read may be short, so count tells each frame
                // how many bytes are valid.
                byte[] buffer = new byte[960];
                while ((count = fis.read(buffer)) != -1) {
                    FileChunkFrame fc = new FileChunkFrame(buffer, count);
                    byte[] cmd = fc.getData();
                    out.write(cmd, 0, cmd.length);
                }
            } else {
                out.write(sbuf, 0, sbuf.length);
            }
            out.flush();
            // A single read must deliver the whole header. A first read of under 8 bytes, or -1
            // when the peer closes, counts as an invalid reply.
            int rlen = in.read(rbuf);
            if (rlen >= 8) {
                ByteBuffer bbuf = ByteBuffer.wrap(rbuf);
                bbuf.order(ByteOrder.LITTLE_ENDIAN);
                int cmd = bbuf.getInt();

                totalLen = bbuf.getInt();
                if (debugEnabled)
                    Log.v(tag, "recv: " + rlen + "/" + totalLen);

                // Example: totalLen 3000 with rlen 2048 leaves 2040 body bytes here, so remaining
                // is 960 and the loop below reads the rest.
                int remaining = totalLen;
                if (rlen > 8) {
                    byte[] json =
                            new byte[rlen - 8];
                    bbuf.get(json);
                    // Keeps the text up to the first zero byte, the terminator the request classes
                    // also send. remaining still drops by the full chunk length.
                    response = (new String(json)).split("\0")[0];
                    remaining -= json.length;
                }
                // If more bytes arrived than totalLen, remaining is zero or negative and no
                // further read is made.
                if (remaining > 0) {
                    if (debugEnabled)
                        Log.v(tag, "reminding:  " + remaining + ": " + totalLen +
                                "\n" + response);
                    int read;
                    // This loop runs until the rest of the body has arrived or the peer closes the
                    // connection. A 10-second timeout before then throws, so the whole request
                    // returns false.
                    while (remaining > 0 && (read = in.read(rbuf)) > 0) {
                        response = (response == null ? "" : response) + new String(rbuf, 0, read);
                        remaining -= read;
                    }
                }
                if (debugEnabled)
                    Log.v(tag, "Rep:  " + cmd + ": " + totalLen + "\n" + response);
            } else {
                Log.v(tag, "Invalid response length " + rlen);
                return false;
            }
            // A valid header with an empty body still fails.
            if (response == null || response.length() <= 0) {
                Log.v(tag, "Invalid json length");
                return false;
            }
        } catch (UnknownHostException e) {
            Log.i(tag, "UnknownHostException: " + e.toString());
            return false;
        } catch (IOException e) {
            Log.i(tag, "IOException: " + e.toString());

            return false;
        } finally {
            // Closing the socket also closes its streams, so the closes of in and out have no
            // further effect. The upload's file stream is closed last.
            if (socket != null) {
                try {
                    Log.i(tag, "closing the socket");
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return true;

    }



    /**
     * Runs on the UI thread via onPostExecute and always passes response, which may be null when
     * the result is false.
     */
    protected void deliverResult(Boolean result) {
		if (callback != null) {
			callback.onReqComplete(result, response);
		}
		super.onPostExecute(result);
	}

	protected void deliverCancel(Boolean result) {
		super.onCancelled(result);
	}

	@Override
	protected Boolean doInBackground(String... strings) {
		return sendRequest(strings);
	}

	protected void onCancelled() {
		callback = null;
		super.onCancelled();
	}

	/**
	 * The default AsyncTask.onCancelled(Result) calls onCancelled(), so this path also clears the
	 * callback.
	 */
	protected void onCancelled(Boolean result) {
		deliverCancel(result);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}

	/**
	 * Example: the 32-character JSON gives a 33-byte payload and a 41-byte frame, headed by the
	 * ints 1 and 33.
	 */
	class CgiQueryRequest {
		private ByteBuffer buffer;

		public CgiQueryRequest() {
			byte[] data = null;
			String req = "{\"CMD_ID\":\"DEVICE_CGIQUERY_REQ\"}";
			// One byte longer than the text, so the zero-filled array keeps a trailing zero
			// terminator. Sizing by char count matches the byte count because ISO-8859-1 encodes
			// each char as one byte.
			byte[] mesg = new byte[req.length() + 1];
			byte[] cmd = new byte[8 + mesg.length];
			try {
				data = req.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			System.arraycopy(data, 0, mesg, 0, data.length);
			buffer = ByteBuffer.wrap(cmd);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(1);
			buffer.putInt(mesg.length);
			buffer.put(mesg, 0, mesg.length);
		}

		/**
		 * Construction leaves the position at the end, so the rewind makes each call return the
		 * whole frame from its start.
		 */
		public byte[] getData() {
			buffer.rewind();
			byte[] data = new byte[buffer.remaining()];
			if (debugEnabled)
				Log.v(tag, "getData " + data.length);
			buffer.get(data);
			return data;
		}
	}

	class DeviceInfoRequest {
		private ByteBuffer buffer;

		public DeviceInfoRequest() {
			byte[] data = null;
			String req = "{\"CMD_ID\":\"DEVICE_INFO_REQ\"}";
			byte[] mesg = new byte[req.length() + 1];
			byte[] cmd = new byte[8 + mesg.length];
			try {
				data = req.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			System.arraycopy(data, 0, mesg, 0, data.length);
			buffer = ByteBuffer.wrap(cmd);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(1);
			buffer.putInt(mesg.length);
			buffer.put(mesg, 0, mesg.length);
		}

		public byte[] getData() {
			buffer.rewind();
			byte[] data = new byte[buffer.remaining()];
			if (debugEnabled)
				Log.v(tag, "getData " + data.length);
			buffer.get(data);
			return data;
		}
	}

	class DevicePairRequest {
		private ByteBuffer buffer;

		/**
		 * deviceId and pwd go into the JSON verbatim, unescaped. Characters outside ISO-8859-1
		 * still encode to one byte each, so the payload length stays equal to the char count.
		 */
		public DevicePairRequest(String deviceId, String pwd) {
			byte[] data = null;
			String credential =
					String.format(
							"{\"CMD_ID\":\"DEVICE_PAIR_REQ\", \"ACCOUNT\" : \"%1$s\",\"PAIR_KEY\" : \"%2$s\"}",
							deviceId, pwd);
			if (debugEnabled)
				Log.v(tag, "zenvivio_device_pair_req " + credential);
			byte[] mesg = new byte[credential.length() + 1];
			byte[] cmd = new byte[8 + mesg.length];
			try {
				data = credential.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			System.arraycopy(data, 0, mesg, 0, data.length);
			buffer = ByteBuffer.wrap(cmd);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(1);
			buffer.putInt(mesg.length);
			buffer.put(mesg, 0, mesg.length);
		}

		public byte[] getData() {
			buffer.rewind();
			byte[] data = new byte[buffer.remaining()];
			if (debugEnabled)
				Log.v(tag, "getData " + data.length);
			buffer.get(data);
			return data;
		}
	}

	class RtspInfoRequest {
		private ByteBuffer buffer;

		/**
		 * The embedded newline counts as one payload byte, like any other character.
		 */
		public RtspInfoRequest(String account, String pwd) {
			byte[] data = null;
			String reqRtspInfo = String.format(
					"{\"ACCOUNT\":\"%s\",\n" + "\"PWD\":\"%s\","
							+ "\"CMD_ID\":\"DEVICE_RTSPINFO_QUERY_REQ\"}",
					account, pwd);
			if (debugEnabled)
				Log.v(tag, "zenvivio_DeviceRTSPInfoReq_req " + reqRtspInfo);
			byte[] mesg = new byte[reqRtspInfo.length() + 1];
			byte[] cmd = new byte[8 + mesg.length];
			try {
				data = reqRtspInfo.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			System.arraycopy(data, 0, mesg, 0, data.length);
			buffer = ByteBuffer.wrap(cmd);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(1);
			buffer.putInt(mesg.length);
			buffer.put(mesg, 0, mesg.length);
		}

		public byte[] getData() {
			buffer.rewind();
			byte[] data = new byte[buffer.remaining()];
			if (debugEnabled)
				Log.v(tag, "getData " + data.length);
			buffer.get(data);
			return data;
		}
	}
}
