/*
 * Starts the PaymentPlatform program as a child JVM on a free loopback port and sends OvJavaSvr
 * requests to it over http and https. Each test calls start first, which stores the process that
 * stop destroys afterwards. Each test uses a new process, whose count restarts, so the first
 * payment number begins "PN:1-".
 */
package com.tellevik.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class PaymentPlatformTest {

	Process platform;

	String start(String scheme,String... keystore) throws Exception
	{

		int port;

		// The port is released before the child starts, so the child can bind it.
		try(ServerSocket free=new ServerSocket(0,1,InetAddress.getLoopbackAddress()))
		{
			port=free.getLocalPort();
		}

		String java=System.getProperty("java.home")+"/bin/java";

		List<String> command=new ArrayList<>(List.of(java,"-cp","target/classes","stubs/PaymentPlatform.java",""+port,"secret"));

		command.addAll(List.of(keystore));

		platform=new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();

		// Blocks until the child prints its listening line, so no request is sent before it
		// accepts.
		assertNotNull(new BufferedReader(new InputStreamReader(platform.getInputStream())).readLine()); //it listens

		return scheme+"://localhost:"+port+"/pay";

	}

	@After
	public void stop()
	{
		platform.destroy();
	}

	static String ask(String url,String oisn,String pass)
	{

		OvJavaSvr svr=OvJavaSvrTest.svr(url,"V01",oisn,"12.50");

		svr.setVendorPass(pass);

		String answer=svr.getTellevikPN();

		// The status only reports the exchange, so a platform error such as a bad checksum still
		// counts as success and its text is the answer.
		assertEquals(OvJavaSvr.OV_ERROR_SUCCESS,svr.getStatus());

		return answer;

	}

	@Test
	public void httpPlatformAnswersPaymentNumberOrCheckSumError() throws Exception
	{

		String url=start("http");

		assertEquals("PN:1-A1001",ask(url,"A1001","secret"));

		assertEquals("Error: OV_CheckSum does not match",ask(url,"A1002","wrong"));

	}

	@Test
	public void stoppedPlatformGivesConnectStatus() throws Exception
	{

		String url=start("http");

		// Waiting until the process has exited makes sure that nothing listens on the port.
		platform.destroy();

		platform.waitFor();

		OvJavaSvr svr=OvJavaSvrTest.svr(url,"V01","A1003","12.50");

		assertTrue(svr.getTellevikPN().startsWith("java.net.ConnectException"));

		assertEquals(OvJavaSvr.OV_ERROR_CONNECT,svr.getStatus());

	}

	@Test
	public void httpsPlatformAnswersPaymentNumber() throws Exception
	{

		String url=start("https","target/standin.p12");

		// Set after start because the child creates this keystore with keytool; its password is
		// changeit.
		System.setProperty("javax.net.ssl.trustStore","target/standin.p12");

		System.setProperty("javax.net.ssl.trustStorePassword","changeit");

		assertEquals("PN:1-A2001",ask(url,"A2001","secret"));

	}

}
