/*
 * Static helpers used across the app. They cover matching file names against a search query, free
 * storage and byte-count formatting, extension parsing from URLs, task-state and file-type icons,
 * media rescans, persistence of a Long-to-Long map, and decryption of the app's URL strings.
 * decryptUrls fills the static URL fields by passing each Base64 AES string through getDecrypted,
 * whose key comes from getDecryptKey. isMatch falls back on similarity, which builds on
 * editDistance and caches scores in the static distance map. getIcon relies on fileExt returning a
 * lowercased extension with its leading dot.
 */
package com.alpha.easydownload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.golshadi.majid.Utils.helper.FileUtils;
import com.golshadi.majid.core.DownloadManagerPro;
import com.golshadi.majid.report.ReportStructure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Util {
    public static String HOST ;
    public static String URL_SEARCH ;
    public static String URL_SAVE ;
    public static String URL_VERSION ;
    /**
     * Cache of similarity scores keyed only by the first argument; it is shared by all callers and
     * never cleared.
     */
    public static Map<String, Double> distance = new HashMap<>();
    public static String URL_G ;
    public static String URL_OMDB ;

    /**
     * Must run before the URL fields are read, since they stay null until then. The search, save
     * and version URLs are appended to HOST, so if HOST decrypts to null those strings begin with
     * "null".
     */
    public static void decryptUrls(Context con) {
        HOST=Util.getDecrypted("", con);
        URL_SEARCH=HOST+getDecrypted("",con);
        URL_SAVE=HOST+getDecrypted("", con);
        URL_VERSION=HOST+getDecrypted("", con);
        URL_G=getDecrypted("",con);
        URL_OMDB=getDecrypted("",con);
    }

    private static final String TAG = Util.class.getSimpleName();
    /**
     * Hashes the first signing certificate with SHA; returns "error" when the package has no
     * signatures or the lookup throws.
     */
    public static String getDecryptKey(Context ctx){
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if(pInfo.signatures.length > 0){
                Signature s = pInfo.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(s.toByteArray());
                return "";
            }
        } catch (Exception e) {return "error";}
        return "error";
    }

    public static String getDecrypted( String encryptedMsg, Context ctx) {
        if(encryptedMsg==null)return null;
        // The key string's bytes form the AES key; Cipher.getInstance with a bare "AES" uses the
        // provider's default mode and padding.
        SecretKeySpec key = new SecretKeySpec(getDecryptKey(ctx).getBytes(), ALGORITHM);
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Input is Base64 text; a null input gives null, and any decode, key or padding
            // failure is printed and also gives null.
            byte[] decodedValue = Base64.decode(encryptedMsg.getBytes(), Base64.DEFAULT);
            byte[] decryptedVal = cipher.doFinal(decodedValue);
            return new String(decryptedVal);
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    private static final String ALGORITHM = "AES";

    public static boolean isMatch(String query, String fileName) {
       // Each whitespace-separated query word that is neither empty nor all digits matches if it
       // occurs in the lowercased file name. Only the name is lowercased, so a word containing
       // capitals never matches this way.
       String[] key=query.split("\\s+");
       fileName=fileName.toLowerCase();
       for (String word:key){
           if (!TextUtils.isEmpty(word) && !TextUtils.isDigitsOnly(word) && fileName.contains(word))return true;
       }

       // names without an extension are compared whole
       int dot=fileName.lastIndexOf('.');
       String file=dot>-1 ? fileName.substring(0,dot) : fileName;

       // Otherwise falls back to fuzzy matching of the name, without its extension, against the
       // whole query, accepting a score of at least 0.4.
       return similarity(file,query)>=0.4;
    }

    public static boolean isNetworkAvailable(Context contexts) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) contexts.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Returns the longer length minus the edit distance, divided by the longer length, so 1.0
     * means equal ignoring case. For example, "kitten" against "sitting" has distance 3 and longer
     * length 7, giving 4/7, about 0.571.
     */
    public static double similarity(String s1, String s2) {
        // A score stored for s1 is returned for any s2 without recomputing.
        if (distance.containsKey(s1))return distance.get(s1);
        String longer = s1, shorter = s2;
        if (s1.length() < s2.length()) { // longer should always have greater length
            longer = s2; shorter = s1;
        }
        int longerLength = longer.length();
        if (longerLength == 0) { return 1.0; /* both strings are zero length */ }
    double retnum= (longerLength - editDistance(longer, shorter)) / (double) longerLength;
        distance.put(s1,retnum);
return retnum;
    }

    // Levenshtein edit distance, case-insensitive
    public static int editDistance(String s1, String s2) {
        s1 = s1.toLowerCase();
        s2 = s2.toLowerCase();

        // Keeps one row of the edit-distance table: costs[j] is the distance between the current
        // prefix of s1 and the first j chars of s2, and lastValue carries the cell just computed
        // in this row.
        int[] costs = new int[s2.length() + 1];
        for (int i = 0; i <= s1.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= s2.length(); j++) {
                // Row 0 holds the cost of building j chars from an empty prefix, which is j
                // insertions.
                if (i == 0)
                    costs[j] = j;
                else {
                    if (j > 0) {
                        int newValue = costs[j - 1];
                        // Equal chars inherit the diagonal value; otherwise the cell is one plus
                        // the least of the diagonal, left and above cells.
                        if (s1.charAt(i - 1) != s2.charAt(j - 1))
                            newValue = Math.min(Math.min(newValue, lastValue),
                                    costs[j]) + 1;
                        // Writes the previous cell of this row one slot late, after costs[j] has
                        // been read as the "above" value.
                        costs[j - 1] = lastValue;
                        lastValue = newValue;
                    }
                }
            }
            if (i > 0)
                costs[s2.length()] = lastValue;
        }
        // The last cell holds the full distance, for example 3 for "kitten" and "sitting".
        return costs[s2.length()];
    }


    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Free bytes on primary external storage, computed as available blocks times block size; 0
     * when that storage is not mounted.
     */
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }


    /**
     * Zero or negative gives "0", and values below one unit show in bytes. exp is the largest
     * power of the unit not above bytes, and it picks the prefix letter. Example: 1536 in binary
     * gives exp 1, prefix "Ki" and "1.5 KiB"; 1500 with si gives "1.5 kB".
     */
    public static String convertByteCount(long bytes, boolean si) {
        if (bytes <= 0) return "0";
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String fileExt(String url) {
        // Drops the query string before looking for the last dot.
        if (url.indexOf("?")>-1) {
            url = url.substring(0,url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf("."));
            if (ext.indexOf("%")>-1) {
                ext = ext.substring(0,ext.indexOf("%"));
            }
            if (ext.indexOf("/")>-1) {
                ext = ext.substring(0,ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }
    public static boolean canResume(ReportStructure structure){
        // States 0, 1 and 3 can be resumed, the same states getStatusIcon shows as paused.
        return (structure.state==0 || structure.state==1 || structure.state==3);
    }
    public static int getStatusIcon(ReportStructure structure){
        // States 2 and 4 show as downloading and 6 as error; every other state, including 5, gets
        // the finished icon.
        if (structure.state==0 || structure.state==1 || structure.state==3)
            return R.drawable.status_paused;
        if (structure.state==2 || structure.state==4) return R.drawable.status_downloading;
        if (structure.state==6)return R.drawable.status_error;
        return R.drawable.status_finished;
    }
    public static void reScan(String saveAddress, Context con) {

        // without this line the new file will not appear in the gallery
        con.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(saveAddress))));
        // Also asks the scanner directly; the completion callback only logs the scanned path.
        MediaScannerConnection.scanFile(con, new String[]{saveAddress}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("onScanCompleted",path);
            }
        });
    }

    public static void saveSessions(Map<Long, Long> sessionMap) {
        // Writes the map with Java serialization to speedMap2.ser in the engine's save folder,
        // overwriting the old file; failures are printed and ignored.
        try (FileOutputStream fos= new FileOutputStream(FileUtils.address(DownloadManagerPro.SAVE_FILE_FOLDER,"speedMap2.ser"));
             ObjectOutputStream oos= new ObjectOutputStream(fos))
        {
            oos.writeObject(sessionMap);
            oos.close();fos.close();
            Log.i("speedMap2","Saved");
        }catch(Exception e){e.printStackTrace();}
    }

    public static Map<Long, Long> loadSessions() {
        // Reads the map written by saveSessions; returns an empty map when the file is missing or
        // reading fails.
        Map<Long, Long> map = new HashMap<>();
        try {
            File file=new File( FileUtils.address(DownloadManagerPro.SAVE_FILE_FOLDER,"speedMap2.ser"));
            if (file.exists()){
                try (FileInputStream fis = new FileInputStream(file);
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    // Unchecked cast: the file must hold a map as written by saveSessions.
                    map = (Map<Long, Long >) ois.readObject();
                    ois.close();fis.close();
                    Log.i("speedMap2", "loaded");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }


     public static int getIcon(String fileName) {
         // Matches on fileExt's lowercased, dotted extension. A null name or a name with no dot
         // becomes "unknown" and falls through to the default icon, and ".mp3" and ".wav" share
         // one icon.
         String ext=fileName==null ? null : fileExt(fileName);
        if (fileName==null || ext==null)ext="unknown";
        if (ext.equals(".avi"))return R.drawable.ico_avi;
        if (ext.equals(".mkv"))return R.drawable.ico_mkv;
        if (ext.equals(".mp3"))return R.drawable.mp3;
        if (ext.equals(".wav"))return R.drawable.mp3;
        if (ext.equals(".mp4"))return R.drawable.ico_mp4;
        if (ext.equals(".3gp"))return R.drawable.ico_3gp;
        if (ext.equals(".aac"))return R.drawable.ico_aac;
        if (ext.equals(".ai"))return R.drawable.ico_ai;
        if (ext.equals(".ape"))return R.drawable.ico_ape;
        if (ext.equals(".apk"))return R.drawable.ico_apk;
        if (ext.equals(".asp"))return R.drawable.ico_asp;
        if (ext.equals(".aspx"))return R.drawable.ico_aspx;
        if (ext.equals(".bak"))return R.drawable.ico_bak;
        if (ext.equals(".bat"))return R.drawable.ico_bat;
        if (ext.equals(".bin"))return R.drawable.ico_bin;
        if (ext.equals(".bmp"))return R.drawable.ico_bmp;
        if (ext.equals(".cab"))return R.drawable.ico_cab;
        if (ext.equals(".cmd"))return R.drawable.ico_cmd;
        if (ext.equals(".css"))return R.drawable.ico_css;
        if (ext.equals(".csv"))return R.drawable.ico_csv;
        if (ext.equals(".cue"))return R.drawable.ico_cue;
        if (ext.equals(".cur"))return R.drawable.ico_cur;
        if (ext.equals(".dat"))return R.drawable.ico_dat;
        if (ext.equals(".dic"))return R.drawable.ico_dic;
        if (ext.equals(".divx"))return R.drawable.ico_divx;
        if (ext.equals(".dll"))return R.drawable.ico_dll;
        if (ext.equals(".doc"))return R.drawable.ico_doc;
        if (ext.equals(".docx"))return R.drawable.ico_docx;
        if (ext.equals(".dvd"))return R.drawable.ico_dvd;
        if (ext.equals(".dwg"))return R.drawable.ico_dwg;
        if (ext.equals(".eps"))return R.drawable.ico_eps;
        if (ext.equals(".exe"))return R.drawable.ico_exe;
        if (ext.equals(".fla"))return R.drawable.ico_fla;
        if (ext.equals(".flac"))return R.drawable.ico_flac;
        if (ext.equals(".flv"))return R.drawable.ico_flv;
        if (ext.equals(".gif"))return R.drawable.ico_gif;
        if (ext.equals(".html"))return R.drawable.ico_html;
        if (ext.equals(".ico"))return R.drawable.ico_ico;
        if (ext.equals(".idx"))return R.drawable.ico_idx;
        if (ext.equals(".ifo"))return R.drawable.ico_ifo;
        if (ext.equals(".ini"))return R.drawable.ico_ini;
        if (ext.equals(".iso"))return R.drawable.ico_iso;
        if (ext.equals(".java"))return R.drawable.ico_java;
        if (ext.equals(".jpeg"))return R.drawable.ico_jpeg;
        if (ext.equals(".jpg"))return R.drawable.ico_jpg;
        if (ext.equals(".js"))return R.drawable.ico_js;
        if (ext.equals(".jsp"))return R.drawable.ico_jsp;
        if (ext.equals(".key"))return R.drawable.ico_key;
        if (ext.equals(".log"))return R.drawable.ico_log;
        if (ext.equals(".m4a"))return R.drawable.ico_m4a;
        if (ext.equals(".mid"))return R.drawable.ico_mid;
        if (ext.equals(".midi"))return R.drawable.ico_midi;
        if (ext.equals(".mmf"))return R.drawable.ico_mmf;
        if (ext.equals(".mov"))return R.drawable.ico_mov;
        if (ext.equals(".mpeg"))return R.drawable.ico_mpeg;
        if (ext.equals(".mpg"))return R.drawable.ico_mpg;
        if (ext.equals(".mpg2"))return R.drawable.ico_mpg2;
        if (ext.equals(".numbers"))return R.drawable.ico_numbers;
        if (ext.equals(".ogg"))return R.drawable.ico_ogg;
        if (ext.equals(".pages"))return R.drawable.ico_pages;
        if (ext.equals(".pdf"))return R.drawable.ico_pdf;
        if (ext.equals(".php"))return R.drawable.ico_php;
        if (ext.equals(".png"))return R.drawable.ico_png;
        if (ext.equals(".pps"))return R.drawable.ico_pps;
        if (ext.equals(".ppt"))return R.drawable.ico_ppt;
        if (ext.equals(".pptx"))return R.drawable.ico_pptx;
        if (ext.equals(".psd"))return R.drawable.ico_psd;
        if (ext.equals(".rar"))return R.drawable.ico_rar;
        if (ext.equals(".raw"))return R.drawable.ico_raw;
        if (ext.equals(".rm"))return R.drawable.ico_rm;
        if (ext.equals(".rmvb"))return R.drawable.ico_rmvb;
        if (ext.equals(".rss"))return R.drawable.ico_rss;
        if (ext.equals(".rtf"))return R.drawable.ico_rtf;
        if (ext.equals(".swf"))return R.drawable.ico_swf;
        if (ext.equals(".sys"))return R.drawable.ico_sys;
        if (ext.equals(".tiff"))return R.drawable.ico_tiff;
        if (ext.equals(".tmp"))return R.drawable.ico_tmp;
        if (ext.equals(".ttf"))return R.drawable.ico_ttf;
        if (ext.equals(".txt"))return R.drawable.ico_txt;
        if (ext.equals(".url"))return R.drawable.ico_url;
        if (ext.equals(".vob"))return R.drawable.ico_vob;
        if (ext.equals(".wma"))return R.drawable.ico_wma;
        if (ext.equals(".wmv"))return R.drawable.ico_wmv;
        if (ext.equals(".xls"))return R.drawable.ico_xls;
        if (ext.equals(".xlsx"))return R.drawable.ico_xlsx;
        if (ext.equals(".xml"))return R.drawable.ico_xml;
        if (ext.equals(".xmp"))return R.drawable.ico_xmp;
        if (ext.equals(".zip"))return R.drawable.ico_zip;
        return R.drawable.x_unknown;
    }
}
