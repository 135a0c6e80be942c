package net.zalnorio.mobilocker;

final public class BuildConfig {

	public final static String APPLICATION_ID = "net.purifeye.appatropas";

	public final static String BUILD_TYPE = "release";
	public final static int VERSION_CODE = 337;
	public final static String VERSION_NAME = "337";
	public final static String FLAVOR = "purifeye";
	public final static boolean DEBUG = false;
	public final static boolean ENABLE_NFC_PROVISION = false;

}
