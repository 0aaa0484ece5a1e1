/*
 * Calls UpdatePolicy's static newer and validate directly, without Android, to pin the rules for
 * update metadata. validate takes a schema, package name, version code, version name, APK address,
 * notes and minimum SDK. On failure it throws IllegalArgumentException, whose message names the
 * group of the rule that failed; rejected() checks that message and fails the test if nothing is
 * thrown.
 */
package cn.quanerel.dictionary;

import static org.junit.Assert.*;

import org.junit.Test;

public class UpdatePolicyTest {
  private static final String NOTES="说明";
  private static final String APK="https://download.lexicon-app.example/releases/entre.apk";

  /**
   * Any other exception type escapes the catch and errors the test, so this pins the exception
   * type as well as the message.
   */
  private static void rejected(String message,int schema,String packageName,long versionCode,String versionName,String apkUrl,String notes,int minSdk){
    try{
      UpdatePolicy.validate(schema,packageName,versionCode,versionName,apkUrl,notes,minSdk);
      fail("accepted: "+packageName+" "+versionCode+" "+versionName+" "+apkUrl+" "+minSdk);
    }catch(IllegalArgumentException e){assertEquals(message,e.getMessage());}
  }

  @Test public void newerIsStrictlyGreater(){
    // newer is true only when the second code is greater than the first, so an equal code does not
    // count as newer.
    assertTrue(UpdatePolicy.newer(1,2));
    assertFalse(UpdatePolicy.newer(2,2));
    assertFalse(UpdatePolicy.newer(2,1));
  }

  /**
   * These values sit at the accepted bounds: version code 1 and Integer.MAX_VALUE, empty notes and
   * 4000 characters of notes, minimum SDK 26 and 100, and an explicit port 443, which is the https
   * default.
   */
  @Test public void validMetadataAtItsBoundsIsAccepted(){
    UpdatePolicy.validate(1,"cn.quanerel.dictionary",1,"0.0.1",APK,"",26);
    UpdatePolicy.validate(1,"cn.quanerel.dictionary",Integer.MAX_VALUE,"10.20.30",
        "https://download.lexicon-app.example:443/releases/entre.apk","x".repeat(4000),100);
  }

  @Test public void metadataOfAnotherAppOrOutOfRangeIsRejected(){
    // A wrong schema, another package, code 0, a code one past Integer.MAX_VALUE (passed as a
    // long), and minimum SDK 25 or 101 all share this one message.
    String m="版本信息不匹配";
    rejected(m,2,"cn.quanerel.dictionary",2,"1.0.0",APK,NOTES,26);
    rejected(m,1,"cn.quanerel.other",2,"1.0.0",APK,NOTES,26);
    rejected(m,1,"cn.quanerel.dictionary",0,"1.0.0",APK,NOTES,26);
    rejected(m,1,"cn.quanerel.dictionary",Integer.MAX_VALUE+1L,"1.0.0",APK,NOTES,26);
    rejected(m,1,"cn.quanerel.dictionary",2,"1.0.0",APK,NOTES,25);
    rejected(m,1,"cn.quanerel.dictionary",2,"1.0.0",APK,NOTES,101);
  }

  @Test public void badVersionNameOrNotesAreRejected(){
    // A version name needs three dot-separated numbers, so two parts or a suffix fail. Null notes
    // fail too, and so do notes of 4001 characters.
    String m="版本说明无效";
    rejected(m,1,"cn.quanerel.dictionary",2,null,APK,NOTES,26);
    rejected(m,1,"cn.quanerel.dictionary",2,"1.0",APK,NOTES,26);
    rejected(m,1,"cn.quanerel.dictionary",2,"1.0.0-beta",APK,NOTES,26);
    rejected(m,1,"cn.quanerel.dictionary",2,"1.0.0",APK,null,26);
    rejected(m,1,"cn.quanerel.dictionary",2,"1.0.0",APK,"x".repeat(4001),26);
  }

  @Test public void downloadAddressOutsideTheReleasesIsRejected(){
    // Each address breaks one rule: the scheme, the host, user info, the port, a query, a
    // fragment, the directory, the extension, or a dot-dot segment.
    String m="更新下载地址无效";
    for(String url:new String[]{
        "http://download.lexicon-app.example/releases/entre.apk",
        "https://other.example/releases/entre.apk",
        "https://user@download.lexicon-app.example/releases/entre.apk",
        "https://download.lexicon-app.example:8443/releases/entre.apk",
        "https://download.lexicon-app.example/releases/entre.apk?x=1",
        "https://download.lexicon-app.example/releases/entre.apk#x",
        "https://download.lexicon-app.example/other/entre.apk",
        "https://download.lexicon-app.example/releases/entre.zip",
        "https://download.lexicon-app.example/releases/../entre.apk"})
      rejected(m,1,"cn.quanerel.dictionary",2,"1.0.0",url,NOTES,26);
    // A malformed address fails in URI.create with the same exception type.
    assertThrows(IllegalArgumentException.class,()->UpdatePolicy.validate(1,"cn.quanerel.dictionary",2,"1.0.0",
        "https://download.lexicon-app.example/releases/entre apk.apk",NOTES,26));
  }
}
