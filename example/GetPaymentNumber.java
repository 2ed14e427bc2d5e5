// Example of a merchant's code asking the payment platform for a payment number.
// Run: java -cp target/classes example/GetPaymentNumber.java URL VID OISN AMOUNT USERNAME VENDORPASS

import com.tellevik.pay.OvJavaSvr;

public class GetPaymentNumber {

	public static void main(String[] args)
	{

		OvJavaSvr svr=new OvJavaSvr();

		svr.setUrl(args[0]);

		svr.setVid(args[1]);

		svr.setOisn(args[2]);

		svr.setAmount(args[3]);

		svr.setUsername(args[4]);

		svr.setVendorPass(args[5]);

		System.out.println(svr.getTellevikPN());

		System.out.println("status: "+svr.getStatus());

	}

}
