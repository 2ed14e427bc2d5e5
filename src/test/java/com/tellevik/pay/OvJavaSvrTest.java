/*
 * Tests OvJavaSvr against fixed inputs. It checks the checksum rule, the query string that carries
 * URL-encoded fields and their checksum, the message and status for each rejected field, URL
 * parsing into host, port and path, and GBK conversion. The svr helper builds an instance with the
 * vendor password "secret", which PaymentPlatformTest also uses.
 */
package com.tellevik.pay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OvJavaSvrTest {

	/**
	 * Same values as the parameter test sets, so that its checksum equals SUM; OV_UserTel is left
	 * empty there too.
	 */
	static final String SOURCE="OV_ID:V01;OV_OISN:A 1&2;OV_Amount:12.50;OV_UserName:Zhang San;OV_UserTel:;OV_UserEmail:a@b.cn;OV_OI_Table:T1";

	static final String SUM="1CC6DDCEC6DC3680D3C422886FFAC303"; //md5sum of SOURCE, OV_DEFAULT_KEY_ and "secret"

	static OvJavaSvr svr(String url,String vid,String oisn,String amount)
	{

		OvJavaSvr svr=new OvJavaSvr();

		svr.setUrl(url);

		svr.setVid(vid);

		svr.setOisn(oisn);

		svr.setAmount(amount);

		svr.setVendorPass("secret");

		return svr;

	}

	@Test
	public void checkSumIsMd5OfSourceKeyAndPassword()
	{

		assertEquals(SUM,new OvJavaSvr().GetCheckSum(SOURCE,"secret"));

	}

	@Test
	public void parameterHoldsEncodedFieldsInOrderAndTheirCheckSum()
	{

		OvJavaSvr svr=svr("http://h/p","V01","A 1&2","12.50");

		svr.setUsername("Zhang San");

		svr.setUseremail("a@b.cn");

		svr.setOitable("T1");

		// A space becomes '+', '&' becomes %26 and '@' becomes %40; the unset UserTel still
		// appears, with an empty value.
		assertEquals("OV_ID=V01&OV_OISN=A+1%262&OV_Amount=12.50&OV_UserName=Zhang+San&OV_UserTel=&OV_UserEmail=a%40b.cn&OV_OI_Table=T1&OV_CheckSum="+SUM,svr.produceParameter());

	}

	@Test
	public void badFieldGivesItsMessageAndStatus()
	{

		// Each row is URL, VID, OISN, amount, expected status, expected message; each row makes a
		// single field bad, as with the non-numeric port "8o".
		String[][] cases={ { "", "V", "O", "1", "1", "Please set URL property!" },
				{ "ftp://h/p", "V", "O", "1", "2", "URL property is error!" },
				{ "http://h/p?a=1", "V", "O", "1", "2", "URL property is error!" },
				{ "http://h:8o/p", "V", "O", "1", "10", "Port value is error!" },
				{ "http://h/p", "", "O", "1", "3", "Please set VID property!" },
				{ "http://h/p", "V", "", "1", "4", "Please set OISN property!" },
				{ "http://h/p", "V", "O", "", "5", "Please set Amount property!" } };

		for(String[] c:cases)
		{

			OvJavaSvr svr=svr(c[0],c[1],c[2],c[3]);

			// The URL is the assertion message, so a failure names its row.
			assertEquals(c[0],c[5],svr.getTellevikPN());

			assertEquals(c[0],Integer.parseInt(c[4]),svr.getStatus());

		}

	}

	@Test
	public void urlGivesHostPortAndPath()
	{

		// Without a port, http gives 80 and https gives 443, the scheme matches in any case, and a
		// missing path becomes "/".
		String[][] cases={ { "http://pay.host/a/b", "pay.host", "80", "/a/b" },
				{ "HTTPS://pay.host", "pay.host", "443", "/" },
				{ "https://pay.host:8443/x", "pay.host", "8443", "/x" } };

		for(String[] c:cases)
		{

			OvJavaSvr svr=svr(c[0],"","O","1"); //the empty VID stops it after the URL is parsed

			svr.getTellevikPN();

			assertEquals(c[1],svr.getHost());

			assertEquals(Integer.parseInt(c[2]),svr.getPort());

			assertEquals(c[3],svr.getUrlpath());

		}

	}

	@Test
	public void convert2GBKGivesGbkBytesAsLatin1()
	{

		// Each GBK byte of the input comes back as one char with that byte's value.
		assertEquals("\u00d6\u00d0\u00ce\u00c4",new OvJavaSvr().Convert2GBK("中文"));

	}

}
