/*
 * Builds a signed payment request from merchant-supplied fields and sends it as an HTTP/1.0 GET to
 * a configured platform URL, returning either the response body or a text message. Callers set the
 * URL, VID, OISN, amount, optional user fields and the vendor password, then call getTellevikPN.
 * That call runs checkParam, which uses parseurl to split the URL into host, port, path and SSL
 * flag, builds the query string with an MD5 checksum, and then opens a plain or SSL socket.
 * Instance fields carry state between these steps, so setVendorPass has to be called before
 * getTellevikPN for the checksum to include it. getStatus afterwards tells an error message apart
 * from page text.
 */
package com.tellevik.pay;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ResourceBundle;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class OvJavaSvr {

	/**
	 * Loaded during class initialization; the static fields below read from it, so it has to stay
	 * declared above them because static initializers run in textual order.
	 */
	static ResourceBundle res=ResourceBundle.getBundle("com.tellevik.pay.Res");

	/**
	 * Hex digit lookup indexed by a nibble value 0 to 15.
	 */
	public static final char[] chars = { '0', '1', '2', '3', '4', '5', '6', '7',

			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static final String OV_VERSION=res.getString("OvJavaSvr_ver_2_0");

	public static final String OV_AGENT_STRING=res.getString("OvJavaSvr_2_0");

	public static final String OV_DEFAULT_KEY=res.getString("M443dJ");

	/**
	 * Prepended to the vendor password in GetCheckSum to form the checksum key.
	 */
	public static final String OV_DEFAULT_KEY_="T{9De7+$k<Tsj_*??;cSO<Z4%Qq.oJ4H}-(JZo[DC*)3ch.\"jqj~zW{rW(!VK(vV,bF|hizJ;4V1)s%YJrI.*=uNq~TZX_g|vWm=HmcYV{(M`qRcZ/B+ryK~Fh*Jnf8B";

	public static final String OV_DEFAULT_KEY1_="DsjE7,<j@Pf&Pz#Gep({x6j@e*+#XU~IKl~)!10#DC>nxs-\"$9$tY7m_?$mE3?\\E";

	public static final int  DEFAULT_HTTPPORT=80;

	public static final int  DEFAULT_HTTPSPORT=443;

	/**
	 * Codes stored in status: 0 is success, 1 to 5 are input checks, 10 is an unparsable port and
	 * 11 is a socket or I/O failure.
	 */
	public static final int OV_ERROR_SUCCESS     = 0;

	public static final int OV_ERROR_EMPTYURL    = 1;

	public static final int OV_ERROR_INVALIDURL  = 2;

	public static final int OV_ERROR_EMPTYVID    = 3;

	public static final int OV_ERROR_EMPTYOISN   = 4;

	public static final int OV_ERROR_EMPTYAMOUNT = 5;

	public static final int OV_ERROR_INVALIDPORT = 10;

	public static final int OV_ERROR_CONNECT     = 11;

	private String url=""; //支付平台URL地址

	private String amount=""; //交易总额 不能为空!

	private String vid="";    //商户对应的虚拟货币标识VID,由支付平台统一分配,不能为空!

	private String oisn=""; //交易流水号 不能为空!

	private String username=""; //信用卡用户名

	private String usertel=""; //信用卡用户电话号

	private String useremail=""; //信用卡用户电子邮箱地址

	private String oitable=""; //商户可选缓冲表

	/**
	 * Query string rebuilt by every checkParam, even when validation fails.
	 */
	private String parameter=""; 

	/**
	 * Result of the last getTellevikPN; GetBySocket may overwrite it with OV_ERROR_CONNECT after
	 * checkParam succeeded.
	 */
	private int status=OV_ERROR_SUCCESS; 

	private String host; //解析后的支付平台地址

	private int port; //解析后的支付平台端口 默认80或443

	private String urlpath; //解析后的支付平台路径

	private boolean ssl; //是否采用ssl链接

	private String agent; //本插件代理信息

	private String vendorPass; //商户密码

	public OvJavaSvr()

	{
		init();
	}

	/**
	 * Resets only the parsed URL parts, status and agent; the request fields keep their
	 * empty-string initializers.
	 */
	private void init()

	{ //设置缺省值

		host="";

		port=0;

		urlpath="";

		ssl=false;

		status=OV_ERROR_SUCCESS;

		agent="";
	}

	private String ByteToHex(byte b) { // 一个字节的数，

		// 转成16进制字符串

		char[] hex = new char[2];

		// Masking keeps the index in 0 to 15 even for negative bytes; for example 0xAB gives
		// (0xA0>>4)=10 'A' and 0x0B=11 'B', so the result is "AB".
		hex[0] = chars[(b & 0xf0) >> 4];

		hex[1] = chars[b & 0xf];

		return new String(hex);

	}

	/**
	 * With a null spliter the digits are joined directly, so a 16-byte MD5 digest becomes 32
	 * uppercase hex characters.
	 */
	private String BytesToHexString(byte[] bytes, String spliter) {

		String hexstring = "";

		for (int i = 0; i < bytes.length; i++) {

			hexstring = hexstring + ByteToHex(bytes[i]);

			if (i < bytes.length && spliter != null)

				hexstring = hexstring + spliter;

		}

		return hexstring;

	}

	//###############################################################################//

	//### Getting Methods

	//###############################################################################//

	public String getVersion()

	{
		return OV_VERSION;
	}

	public void setUrl(String newUrl)

	{

		// Setters ignore null, so every request field stays a non-null trimmed string; the length
		// checks and concatenations later rely on this.
		if(newUrl!=null)

			this.url=newUrl.trim();

	}

	public String getUrl()

	{
		return url+"";
	}

	public String getHost()

	{
		return host+"";
	}

	public String getUrlpath()

	{
		return urlpath+"";
	}

	public int getPort()

	{
		return port;
	}

	public boolean getSsl()

	{
		return ssl;
	}

	public void setAmount(String newAmount)

	{

		if(newAmount!=null)

			this.amount=newAmount.trim();

	}

	public String getAmount()

	{
		return amount;
	}

	public void setVid(String newVid)

	{

		if(newVid!=null)

			this.vid=newVid.trim();

	}

	public String getVid()

	{
		return vid;
	}

	public void setOisn(String newOisn)

	{

		if(newOisn!=null)

			this.oisn=newOisn.trim();

	}

	public String getOisn()

	{
		return oisn;
	}

	public void setUsername(String newUsername)

	{

		if(newUsername!=null)

			this.username=newUsername.trim();

	}

	public String getUsername()

	{
		return username;
	}

	public void setUsertel(String newUsertel)

	{

		if(newUsertel!=null)

			this.usertel=newUsertel.trim();

	}

	public String getUsertel()

	{
		return usertel;
	}

	public void setUseremail(String newUseremail)

	{

		if(newUseremail!=null)

			this.useremail=newUseremail.trim();

	}

	public String getUseremail()

	{
		return useremail;
	}

	public void setOitable(String newOitable)

	{

		if(newOitable!=null)

			this.oitable=newOitable.trim();

	}

	public String getOitable()

	{
		return oitable;
	}

	public String getParameter()

	{
		return parameter;
	}

	public int getStatus()

	{
		return status;
	}

	//###############################################################################//

	//### Parsing Methods

	//###############################################################################//

	private int parseurl()

	{

		// Cleared first so a failed parse never leaves values from an earlier URL.
		urlpath="";

		port=0;

		ssl=false;

		host="";

		String tmpurl=url.trim();

		String upperurl=url.trim().toUpperCase();

		int pos1,pos2;

		if(tmpurl.length()==0)

			return OV_ERROR_EMPTYURL;


		// The scheme test runs on an uppercased copy, so the scheme is matched case-insensitively.
		if(upperurl.indexOf(res.getString("HTTP_"))==0 ||

				upperurl.indexOf(res.getString("HTTPS_"))==0)

		{ //是HTTP协议

			if(upperurl.indexOf("HTTP://")==0)

			{ //不使用SSL协议

				ssl=false;

				pos1="HTTP://".length();

			}

			else

			{ //使用SSL协议

				ssl=true;

				pos1="HTTPS://".length();

			}

		}

		else

			return OV_ERROR_INVALIDURL;

		// After the scheme is cut, a remainder such as h:8443/p gives path /p, host h and port
		// 8443; h alone gives path / and the default port.
		tmpurl=tmpurl.substring(pos1,tmpurl.length());

		pos2=tmpurl.indexOf("/");

		if(pos2==-1)

		{ //寻找路径

			pos2=tmpurl.length();

			urlpath="/";

		}

		else
			urlpath=tmpurl.substring(pos2,tmpurl.length());

		tmpurl=tmpurl.substring(0,pos2);

		pos2=tmpurl.indexOf(":");

		if(pos2==-1)

		{ //寻找端口

			host=tmpurl;

			if(ssl)

				port=DEFAULT_HTTPSPORT;

			else

				port=DEFAULT_HTTPPORT;

		}

		else

		{

			host=tmpurl.substring(0,pos2);

			try{

				// An empty or non-numeric port, as in h: or h:x, throws here and makes the method
				// return OV_ERROR_INVALIDPORT with the default port.
				port=Integer.parseInt(tmpurl.substring(pos2+1,tmpurl.length()));

			}catch(NumberFormatException e)

			{

				if(ssl)

					port=DEFAULT_HTTPSPORT;

				else

					port=DEFAULT_HTTPPORT;

				return OV_ERROR_INVALIDPORT;

			}

		}

		// A query in the URL is rejected because GetBySocket appends its own ? and the parameters.
		if(urlpath.indexOf("?")>=0)

			return OV_ERROR_INVALIDURL;

		return OV_ERROR_SUCCESS;

	}

	private int checkParam()

	{

		// Only the first failure is reported, in this order: URL, VID, OISN, amount.
		int ret=parseurl();

		if(ret==OV_ERROR_SUCCESS)

		{ //地址成功

			if(vid.length()==0)

				ret=OV_ERROR_EMPTYVID;

			else if(oisn.length()==0)

				ret=OV_ERROR_EMPTYOISN;

			else if(amount.length()==0)

				ret=OV_ERROR_EMPTYAMOUNT;

		}

		parameter=produceParameter();

		return ret;

	}

	/**
	 * Query values are encoded with URLEncoder.encode(String), which uses the platform default
	 * charset. The checksum source uses the raw values as name:value pairs joined by ';', so
	 * changing the field order or the separators changes OV_CheckSum.
	 */
	public String produceParameter()

	{

		String ret="";

		String md5Src="";

		ret+="OV_ID="+URLEncoder.encode(vid);

		ret+="&OV_OISN="+URLEncoder.encode(oisn);

		ret+="&OV_Amount="+URLEncoder.encode(amount);

		ret+="&OV_UserName="+URLEncoder.encode(username);

		ret+="&OV_UserTel="+URLEncoder.encode(usertel);

		ret+="&OV_UserEmail="+URLEncoder.encode(useremail);

		ret+="&OV_OI_Table="+URLEncoder.encode(oitable);

		md5Src="OV_ID:"+vid;

		md5Src+=";OV_OISN:"+oisn;

		md5Src+=";OV_Amount:"+amount;

		md5Src+=";OV_UserName:"+username;

		md5Src+=";OV_UserTel:"+usertel;

		md5Src+=";OV_UserEmail:"+useremail;

		md5Src+=";OV_OI_Table:"+oitable;

		ret+="&OV_CheckSum="+GetCheckSum(md5Src,vendorPass);

		return ret;

	}

	//###############################################################################//

	//### Calling Methods

	//###############################################################################//

	public String getTellevikPN()

	{

		// Validation also rebuilds parameter, which ReadPage sends.
		status=checkParam();

		if(status==OV_ERROR_SUCCESS)

			return ReadPage();

		else
		{

			String retmsg;

			if(status==OV_ERROR_EMPTYURL)

				retmsg=res.getString("Please_set_URL");

			else if(status==OV_ERROR_INVALIDURL)

				retmsg=res.getString("URL_property_is_error");

			else if(status==OV_ERROR_EMPTYVID)

				retmsg=res.getString("Please_set_VID");

			else if(status==OV_ERROR_EMPTYOISN)

				retmsg=res.getString("Please_set_OISN");

			else if(status==OV_ERROR_EMPTYAMOUNT)

				retmsg=res.getString("Please_set_Amount");

			else if(status==OV_ERROR_INVALIDPORT)

				retmsg=res.getString("Port_value_is_error_");

			else
				retmsg=res.getString("Unhandled_error_")+status;

			return retmsg;

		}

	}

	/**
	 * Chooses an SSL or plain socket factory from the flag set by parseurl.
	 */
	private String ReadPage()

	{

		if(status==OV_ERROR_SUCCESS)

		{

			if(ssl)

			{

				return GetBySocket(SSLSocketFactory.getDefault());

			}

			else

			{

				return GetBySocket(SocketFactory.getDefault());

			}

		}

		else

			return "";

	}

	private String GetBySocket(SocketFactory factory)

	{

		String readstr="";

		Socket socket=null;

		try{

			// The User-Agent is the bundle prefix followed by the VID in parentheses.
			agent=OV_AGENT_STRING+"("+vid+")";

			socket=factory.createSocket(host, port);

			PrintWriter to_server=new PrintWriter (new OutputStreamWriter( socket.getOutputStream() ) );

			BufferedReader from_server=new BufferedReader (new InputStreamReader ( socket.getInputStream() ) );

			String fullurl=urlpath;

			// After a successful parse, urlpath is non-empty and contains no ?, so this check is
			// safe and the ? is appended.
			if(fullurl.charAt(fullurl.length()-1)!='?')

				fullurl+="?";

			fullurl+=parameter;

			// Request line, User-Agent and an empty line that ends the headers; HTTP/1.0 lets the
			// server close the connection, which ends the read loop below.
			String cmd="GET "+fullurl+" HTTP/1.0";

			to_server.println(cmd);

			cmd="User-Agent: "+agent;

			to_server.println(cmd);

			to_server.flush();

			to_server.println("");

			to_server.flush();

			// The status line and headers are skipped up to the first empty line; everything after
			// it is treated as the body.
			String line;

			while((line=from_server.readLine())!=null && line.length()>0); //跳过状态行和头

			String separator="";

			// Body lines are joined with \n and have no trailing newline; an empty body gives "".
			while((line=from_server.readLine())!=null)

			{

				readstr+=separator+line;

				separator="\n";

			}

			/*

			     ************************************************************

			     ******** 收尾

			     ************************************************************

			     */

			to_server.close();

			from_server.close();

			socket.close();

		}catch(Exception e)

		{

			// Any failure, including unknown host or refused connection, returns the exception
			// text in place of the body.
			status=OV_ERROR_CONNECT;

			readstr=e.toString();

		}finally

		{

			// Closes the socket again on the exception path, where the closes above were skipped.
			try{

				if(socket!=null)

					socket.close();

			}catch(Exception e)

			{

			}

		}

		return readstr;

	}

	public void setVendorPass(String newVendorPass)

	{
		vendorPass=newVendorPass;
	}

	/**
	 * MD5 of source + OV_DEFAULT_KEY_ + pass, hashed with the platform default charset and
	 * returned as uppercase hex; on failure the exception message is returned in its place.
	 */
	public String GetCheckSum(String source,String pass)

	{

		String currentKey=OV_DEFAULT_KEY_;

		currentKey+=pass;

		String md5Src=source+currentKey;

		String ret="";

		try{

			MessageDigest md=MessageDigest.getInstance("MD5");

			byte[] srcByte=md5Src.getBytes();

			byte[] tarByte=md.digest(srcByte);

			ret=BytesToHexString(tarByte,null);

		}catch(Exception ex)

		{

			ret=ex.getMessage();

		}

		return ret;

	}

	/**
	 * Encodes src as GBK bytes and maps each byte to one ISO8859-1 character, so a two-byte GBK
	 * character becomes two characters.
	 */
	public String Convert2GBK(String src)

	{

		String ret="";

		try{

			ret=new String(src.getBytes("GBK"),"ISO8859-1");

		}catch(Exception e)

		{

			ret=e.getMessage();

		}

		return ret;

	}

}
