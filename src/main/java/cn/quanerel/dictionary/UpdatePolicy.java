/*
 * Pure rules for the fetched release metadata: newer compares version codes, and validate throws
 * IllegalArgumentException at the first failing group of checks, covering identity and ranges,
 * then the version name and notes, then the download URL.
 */
package cn.quanerel.dictionary;

import java.net.URI;

/** Pure rules for release metadata gathered from one HTTPS host. */
public final class UpdatePolicy {
    private UpdatePolicy() {}

    public static boolean newer(long installedCode, long offeredCode) {
        // Strictly greater, so an equal code means no update.
        return offeredCode > installedCode;
    }

    public static void validate(int schema, String packageName, long versionCode, String versionName,
                                String apkUrl, String notes, int minSdk) {
        if (schema != 1 || !"cn.quanerel.dictionary".equals(packageName)
                || versionCode < 1 || versionCode > Integer.MAX_VALUE || minSdk < 26 || minSdk > 100) {
            throw new IllegalArgumentException("版本信息不匹配");
        }
        // matches needs the whole string to fit, e.g. "2.10.3" passes and "2.10" fails.
        if (versionName == null || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || notes == null || notes.length() > 4000) {
            throw new IllegalArgumentException("版本说明无效");
        }
        // A malformed apkUrl makes URI.create throw IllegalArgumentException.
        URI url = URI.create(apkUrl);
        if (!"https".equals(url.getScheme()) || !"download.lexicon-app.example".equals(url.getHost())
                || url.getUserInfo() != null || (url.getPort() != -1 && url.getPort() != 443)
                || url.getQuery() != null || url.getFragment() != null
                || url.getPath() == null || !url.getPath().startsWith("/releases/")
                || !url.getPath().endsWith(".apk") || url.getPath().contains("..")) {
            throw new IllegalArgumentException("更新下载地址无效");
        }
    }
}
