// Stands in for ShareSDK's Email platform class (cn.sharesdk): only its NAME, the key ShareSDK.getPlatform takes.
package cn.sharesdk.system.email;

public class Email {
	public static final String NAME = "Email";
}
