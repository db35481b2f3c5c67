package ir.sybevio.dolphinenglishdic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "ir.sybevio.germandic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "german";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.3";
  // Fields from product flavor: german
  public static final String AUTHORITY = "ir.sybevio.germandic.provider";
  public static final String HOST = "lexicon-app.example";
  public static final String LEITNER_APK_URL = "https://lexicon-app.example/apk/leitner_(latest).apk";
  public static final String DE_DIC_APK_URL = "https://lexicon-app.example/apk/german_dic_(latest).apk";
  public static final String APP_APK_URL = "https://lexicon-app.example/apk/app_(latest).apk";
  public static final String DIC_APK_URL = "https://lexicon-app.example/apk/dic_(latest).apk";
  public static final boolean DEVELOPMENT = false;
}
