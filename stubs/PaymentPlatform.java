// Stand-in for the payment platform that OvJavaSvr.getTellevikPN() calls; it is not the real platform.
// It listens on loopback only, checks OV_CheckSum by the library's rule and answers a payment number made of a running count and the OISN.
// Start: java -cp target/classes stubs/PaymentPlatform.java PORT VENDORPASS [KEYSTORE]
// With KEYSTORE it serves https: keytool makes a self-signed certificate into that file at start (password changeit).

import com.tellevik.pay.OvJavaSvr;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.SSLServerSocketFactory;

public class PaymentPlatform {

	static final String[] FIELDS = { "OV_ID", "OV_OISN", "OV_Amount", "OV_UserName", "OV_UserTel", "OV_UserEmail", "OV_OI_Table" };

	public static void main(String[] args) throws Exception
	{

		InetAddress loopback=InetAddress.getLoopbackAddress();

		ServerSocket server;

		if(args.length>2)
		{

			new File(args[2]).delete();

			String keytool=System.getProperty("java.home")+"/bin/keytool";

			if(new ProcessBuilder(keytool,"-genkeypair","-keyalg","RSA","-alias","standin","-dname","CN=localhost","-storetype","PKCS12","-keystore",args[2],"-storepass","changeit").inheritIO().start().waitFor()!=0)

				throw new IllegalStateException("keytool failed");

			System.setProperty("javax.net.ssl.keyStore",args[2]);

			System.setProperty("javax.net.ssl.keyStorePassword","changeit");

			server=SSLServerSocketFactory.getDefault().createServerSocket(Integer.parseInt(args[0]),50,loopback);

		}

		else

			server=new ServerSocket(Integer.parseInt(args[0]),50,loopback);

		System.out.println("listening on "+loopback.getHostAddress()+":"+server.getLocalPort());

		int count=0;

		while(true)
		{

			try(Socket socket=server.accept())
			{

				BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));

				String request=in.readLine();

				for(String line=request;line!=null && line.length()>0;line=in.readLine()); //skip the headers

				String answer=answer(request,args[1],++count);

				OutputStream out=socket.getOutputStream();

				out.write(answer.getBytes());

				out.flush();

			}catch(Exception e)

			{

				System.err.println(e);

			}

		}

	}

	static String answer(String request,String pass,int count)
	{

		Map<String,String> fields=new HashMap<>();

		String[] parts=request==null ? new String[0] : request.split(" ");

		int pos=parts.length>1 ? parts[1].indexOf('?') : -1;

		if(pos>=0)

			for(String pair:parts[1].substring(pos+1).split("&"))
			{

				int eq=pair.indexOf('=');

				if(eq>0)

					fields.put(pair.substring(0,eq),URLDecoder.decode(pair.substring(eq+1)));

			}

		String source="";

		for(String name:FIELDS)
		{

			if(fields.getOrDefault(name,"").length()==0 && name.matches("OV_ID|OV_OISN|OV_Amount"))

				return "HTTP/1.0 400 Bad Request\r\n\r\nError: "+name+" is missing\r\n";

			source+=(source.length()==0 ? "" : ";")+name+":"+fields.getOrDefault(name,"");

		}

		String checksum=new OvJavaSvr().GetCheckSum(source,pass);

		if(!checksum.equals(fields.get("OV_CheckSum")))

			return "HTTP/1.0 403 Forbidden\r\n\r\nError: OV_CheckSum does not match\r\n";

		return "HTTP/1.0 200 OK\r\n\r\nPN:"+count+"-"+fields.get("OV_OISN")+"\r\n";

	}

}
