/*
 * Supplies the fixed strings that OvJavaSvr reads through ResourceBundle.getBundle: version text,
 * the User-Agent prefix, a key string, the two URL scheme prefixes and the error messages returned
 * by getTellevikPN.
 */
package com.tellevik.pay;

import java.util.ListResourceBundle;

public class Res extends ListResourceBundle {

	/**
	 * Keys must match the getString calls exactly; a missing key throws MissingResourceException,
	 * and for keys read by OvJavaSvr's static fields that happens during class initialization.
	 */
	static final Object[][] contents = {

			{"OvJavaSvr_ver_2_0", "OvJavaSvr ver 2.0\nCreated by dev.\nAll rights reserved by vendor.example"},

			{"OvJavaSvr_2_0",  "OvJavaSvr/2.0"},

			{"M443dJ",  "M443dJ@?'?Qhqa8{zqrlb`-).`H5Ga72i'D(tn:1fF>h|n}^pt-)pFDrl]pgG5-Vq%\"=]]zzg@\\?@-!c'7-b{3YS<J^Y\\hv0obRx]2ZR4%qD!sB9vr}R(Ql4OPG>#hAl"},

			{"HTTP_",  "HTTP://"},

			{"HTTPS_",  "HTTPS://"},

			{"Please_set_URL",  "Please set URL property!"},

			{"URL_property_is_error",  "URL property is error!"},

			{"Please_set_VID",  "Please set VID property!"},

			{"Please_set_OISN",  "Please set OISN property!"},

			{"Please_set_Amount",  "Please set Amount property!"},

			{"Port_value_is_error_",  "Port value is error!"},

			{"Unhandled_error_",  "Unhandled error! "},

	};

	@Override

	public Object[][] getContents() {
		return contents;
	}

}
