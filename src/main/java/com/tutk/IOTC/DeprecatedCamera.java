/*
 * Decodes video frames from an AVChannel's frame queue on a worker thread, turns each decoded RGB
 * 565 frame into a Bitmap and hands it to every registered listener, and records it when recording
 * is on. The video thread either replays a length-prefixed H264 file once and returns, or loops on
 * the channel queue until stopThread clears its running flag, timing frames against their
 * timestamps. Decoders are initialised on first use and released when that loop exits. The thread
 * reads and writes the outer camera's videoWidth, videoHeight, listener list and recording state.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.os.Environment;

import com.decoder.util.DecH264;
import com.decoder.util.DecMpeg4;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeprecatedCamera extends Camera
{
	/**
	 * Decoder init flags, buffers and the timing baseline are locals of run, so each start of the
	 * thread begins with fresh decoders and a fresh baseline.
	 */
	private class ThreadDecodeVideo_old extends Thread 
	{		
		private AVChannel mAVChannel;
		public ThreadDecodeVideo_old(AVChannel avChannel)
		{
			mAVChannel = avChannel;
		}

		/**
		 * Volatile so a stopThread call from another thread is seen by the loop condition; run
		 * sets it true on entry, so a stopThread call made before run starts has no lasting
		 * effect.
		 */
		private volatile boolean m_bIsRunning = false;
		public void stopThread() 
		{
			m_bIsRunning = false;
		}
		/**
		 * Sized for a 1920x1080 frame at 3 bytes per pixel, 6,220,800 bytes, which covers RGB 565
		 * output at that size (4,147,200 bytes).
		 */
		static final int MAX_FRAMEBUF = 1920 * 1080 * 3;

		public void run()
		{
			// Receives H264 decoder results; indices 2 and 3 are read later as the decoded width
			// and height.
			int[] h264Info = new int[4];
			byte[] data = new byte[MAX_FRAMEBUF];
			// One-element arrays serve as out-parameters for the MPEG4 decoder: byte count, width
			// and height.
			int[] bmpInfo = new int[1];
			int[] width = new int[1];
			int[] height = new int[1];
			mAVChannel.VideoFPS = 0;
			m_bIsRunning = true;
			ByteBuffer imgBuffer = null;
			ByteBuffer recordBuffer = null;
			byte [] imageBuffer = null;
			boolean bIsDecH264Init = false;
			boolean bIsDecMpeg4Init = false;
			Bitmap bmp = null;
			int  frameCount = 0;
			long renderingTimeElapsed = 0;
			boolean bIsFrameHasMore = false;
	
			BufferedWriter bw = null;
			if(LOG_TIMESTAMP) {
				try {
					FileWriter fw = new FileWriter(Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/marscam264.log");
					bw = new BufferedWriter(fw);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// File replay: the file starts with two big-endian ints for width and height, then
			// repeats a 4-byte frame length followed by that many bytes; each frame is decoded and
			// delivered straight to listeners with no timing, and the thread returns without
			// entering the queue loop.
			if(PLAY_FROM_FILE){
				DecH264.InitDecoder();
				byte[] nal = new byte[655360];
				File file = new File("/sdcard/video.mp4");
				System.out.println("PLAY_FROM_FILE");
				try {
					InputStream is = new FileInputStream(file);
					InputStream is_buffer = new BufferedInputStream(is);
					DataInputStream is_data = new DataInputStream(is_buffer);
					
					DeprecatedCamera.this.videoWidth = is_data.readInt();
					DeprecatedCamera.this.videoHeight = is_data.readInt();
					
					System.out.println("screen size " + DeprecatedCamera.this.videoWidth + "x" + DeprecatedCamera.this.videoHeight);
					imgBuffer = ByteBuffer.wrap(data);
					bmp = Bitmap.createBitmap( DeprecatedCamera.this.videoWidth, DeprecatedCamera.this.videoHeight, Bitmap.Config.RGB_565);
					
					int nal_size = 0;
					while(is_data.available()!=0){
						nal_size  = is_data.readInt();
						System.out.println("read frame with size " + nal_size);
						int total_byte_read = 0;
						int byte_read_once = 0;
						// read may return fewer bytes than asked, so the loop accumulates until
						// the whole frame is in, and stops at end of stream so a truncated last
						// frame cannot spin forever.
						while(total_byte_read != nal_size) {
							byte_read_once = is_data.read(nal, total_byte_read, nal_size - total_byte_read);
							if(byte_read_once > 0) {
								total_byte_read += byte_read_once;
							} else {
								break;
							}
						}
						
						DecH264.DecoderNal(nal, nal_size, h264Info, data);
						
						
						// The decoder writes pixels into data, which imgBuffer wraps; rewinding to
						// 0 makes copyPixelsFromBuffer read from the start for each frame.
						imgBuffer.position(0);
						bmp.copyPixelsFromBuffer(imgBuffer);
						
						synchronized(mIOTCListeners) {
							for(int i=0;i<mIOTCListeners.size();i++){
								mIOTCListeners.get(i).receiveFrameData(DeprecatedCamera.this, mAVChannel.getChannel(), bmp);
							}
						}
					}
					is.close();
					is_buffer.close();
					is_data.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				System.out.println("DOOM");
				return;
			}

			// Together these form the timing baseline: zero in either means no baseline yet, so
			// the first delivered frame sets both.
			long first_time_stamp = 0;
			long system_time_when_started_play = 0;
		while (m_bIsRunning) {
			long msLoopStart = System.currentTimeMillis();
			// When the queue is empty the loop sleeps 4 ms instead of spinning.
			if (mAVChannel.VideoFrameQueue.getCount() > 0) {
				AVFrame avFrame = mAVChannel.VideoFrameQueue.removeHead();

				if (avFrame != null) {
					frameCount++;
					if(LOG_TIMESTAMP) {
						int frameTimeStamp = avFrame.getTimeStamp();
						Date d = new Date();
					    Format formatter = new SimpleDateFormat("hh:mm:ss a");
						try {
							bw.write(formatter.format(d) + " : " + frameTimeStamp + "\n");
							bw.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					int len = avFrame.getFrmSize();
					// A nonzero frame state marks an incomplete frame. After one, frames are
					// dropped (len forced to 0) until a complete I-frame arrives, so decoding
					// resumes at a frame that does not depend on earlier ones.
					if(avFrame.getFrmState() != 0){
						bIsFrameHasMore = true;
					}
					if(bIsFrameHasMore)
					{
						if(avFrame.isIFrame() && avFrame.getFrmState() == 0) {
							bIsFrameHasMore = false;
						} else {
							System.out.println("frame is not complete and frame is p frame");
							avFrame = null;
							len = 0;
						}
					}
					
					if(avFrame != null) {
						avFrame.isIFrame();
					}
					if (len > 0) {


						// Zeroing the out-parameters means a codec id matching neither branch
						// leaves zeros, and the size check below skips the frame.
						bmpInfo[0] = 0;
						width[0] = 0;
						height[0] = 0;
						
						long msDecodeStart = System.currentTimeMillis();

						if (avFrame.getCodecId() == 78) {// H264

							if(bIsDecH264Init == false) {
								DecH264.InitDecoder();
								bIsDecH264Init = true;
							}
							DecH264.DecoderNal(avFrame.frmData, len, h264Info, data);

						} else if (avFrame.getCodecId() == 76) {// MPEG4

							if(bIsDecMpeg4Init == false) {							
								// MPEG4 is initialised once, with the frame's own size if both
								// values are positive, else 640x480; later size changes do not
								// reinitialise it.
								if(avFrame.getVideoWidth() > 0 && avFrame.getVideoHeight() > 0)
									DecMpeg4.InitDecoder(avFrame.getVideoWidth(), avFrame.getVideoHeight());
								else
									DecMpeg4.InitDecoder(640, 480);
								bIsDecMpeg4Init = true;
							}
							DecMpeg4.Decode(avFrame.frmData, len, data, bmpInfo, width, height);
						}

						// H264 returns its size in h264Info[2] and h264Info[3]. The byte count is width *
						// height * 2 for RGB 565, so 640x480 gives 614,400.
						if (avFrame.getCodecId() == 78)
						{
							width[0] = h264Info[2];
							height[0] = h264Info[3];
							bmpInfo[0] = width[0] * height[0] * 2;	// RGB 565
							System.out.println("h264 image size(" + h264Info[2] + "x" + h264Info[3] + ")");
						}

						if (bmpInfo[0] > 0 && width[0] > 0 && height[0] > 0) {

							// Runs only when the decoded size changes: a 640x480 frame after
							// 320x240 reallocates imageBuffer to 614,400 bytes and creates a new
							// bitmap, while imgBuffer is re-wrapped around the same data array.
							if (videoWidth != width[0] || videoHeight != height[0]) {
								videoWidth = width[0];
								videoHeight = height[0];
								imageBuffer = new byte[bmpInfo[0]];
								imgBuffer = ByteBuffer.wrap(data);
								System.out.println("Create Bitmap Width(" + width[0] + ") Height(" + height[0] + ") Size(" + bmpInfo[0] + ")");
								bmp = Bitmap.createBitmap(videoWidth,
										videoHeight, Bitmap.Config.RGB_565);
							}

							mAVChannel.VideoFPS++;

							if(imageBuffer != null)
							{
								// imageBuffer receives a copy of the first bmpInfo bytes of data,
								// while the bitmap itself is filled from imgBuffer, which wraps
								// data.
								System.arraycopy(data, 0, imageBuffer, 0, imageBuffer.length);
	
								imgBuffer.position(0);
								bmp.copyPixelsFromBuffer(imgBuffer);
								System.out.println("bitmap image size(" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
							}
							
							long timeStamp = avFrame.getTimeStamp();
							// A frame without a timestamp gets 40 ms per frame counted, so the
							// 25th frame becomes 1,000 ms.
							if (timeStamp == 0) {
								timeStamp = frameCount * 40;
							}
							

							if (avFrame != null && (first_time_stamp != 0) && (system_time_when_started_play != 0)) {
								long decodedTime = System.currentTimeMillis();
								long decodingTimeElapsed = decodedTime - msDecodeStart;
								long msPlayedVideoTime = timeStamp - first_time_stamp;
								// Delay = start wall time + video time since the first frame - now
								// - total rendering time. Example: t0 10,000, Tn-T0 400, now
								// 10,350, rendering 20 gives 30 ms. Anything beyond ±100,000 ms is
								// replaced with 10; the value is computed and logged here.
								long msSleepTime = system_time_when_started_play + msPlayedVideoTime - decodedTime - renderingTimeElapsed;
								if(Math.abs(msSleepTime) > 100000) {
									msSleepTime = 10;
								}
								System.out.println("decode time(" + decodingTimeElapsed + "); sleep time (" + msSleepTime + ") = t0 (" + system_time_when_started_play + ") + (Tn (" + timeStamp + ") - T0 (" + first_time_stamp + ")) - tn (" + decodedTime + ") - Rt (" + renderingTimeElapsed + ")");
								System.out.println("delayFrameCount(0), frmInBuf(" + mAVChannel.VideoFrameQueue.getCount() + "),LoopTime(" + (decodedTime - msLoopStart) + ")");
							}

							if (first_time_stamp == 0 || system_time_when_started_play == 0) {
								system_time_when_started_play = System.currentTimeMillis();
								first_time_stamp = timeStamp;
							}

							long startRenderingTimeMS = System.currentTimeMillis();
							
							
							// Listeners are called under the list's lock, on this thread, and all
							// receive the same bmp instance, which is reused for later frames of
							// the same size.
							synchronized(mIOTCListeners) {
								for(int i=0;i<mIOTCListeners.size();i++){
									IRegisterIOTCListener listener = mIOTCListeners.get(i);
									listener.receiveFrameData(DeprecatedCamera.this, mAVChannel.getChannel(), bmp);
								}
							}
							
							if(isRecording) {
								// Recording copies the bitmap out at 4 bytes per pixel, so 640x480
								// gives 1,228,800 bytes; the buffer is allocated on the first
								// recorded frame and rewound for reuse after that.
								int image_size = bmp.getHeight() * bmp.getWidth() * 4;
								if(recordBuffer == null) {
									recordBuffer = ByteBuffer.allocate(image_size);
								} else {
									recordBuffer.position(0);
								}
								
								bmp.copyPixelsToBuffer(recordBuffer);
								
								recordVideoFrame(recordBuffer.array(), 0, image_size, frameCount);
							}
							
							mAVChannel.LastFrame = bmp;	
											
							long endRenderingTimeMS = System.currentTimeMillis();
							// Accumulates across all frames, covering listener callbacks and
							// recording, and feeds the delay formula above.
							renderingTimeElapsed += endRenderingTimeMS - startRenderingTimeMS;
						}
					}
					if(avFrame != null) {
						// Clears the payload reference once the frame is handled, including frames
						// that were dropped.
						avFrame.frmData = null;
					}
				}
			} else {
				try {
					Thread.sleep(4);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Only decoders actually initialised during this run are released.
		if(bIsDecH264Init == true) {
			DecH264.UninitDecoder();
		}
		if(bIsDecMpeg4Init == true) {
			DecMpeg4.UninitDecoder();
		}
		System.out.println("===ThreadDecodeVideo exit===");
		}
	}
	
	/**
	 * Holds the channel it was built with; its run body is empty, so starting it returns at once.
	 */
	private class ThreadDecodeAudio extends Thread {
		
		private AVChannel mAVChannel;
		public ThreadDecodeAudio(AVChannel avChannel)
		{
			mAVChannel = avChannel;
		}
		
		private boolean m_bStopedDecodeAudio = false;
		public void stopThread() 
		{
			m_bStopedDecodeAudio = false;
		}

		public void run() 
		{
		}
	}
}
