package com.zenvivio.liborbwebiot;

/**
 * What one DeviceRequestTask sends: the local port, the command (1000 to 1004), the file for
 * command 1003, and the callback for the reply.
 */
public class RequestParams2 {
	public DeviceRequestTask.RequestCallback callback;
	public int port;
	public int command;
	public String filePath;
}
