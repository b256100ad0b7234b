/*
 * Keeps one shared allow-list of SHA-1 fingerprints and one of hostnames, both filled when the
 * single instance is first built. verifyServerSign hashes the given bytes with SHA-1, renders the
 * digest as uppercase hex with no separators and looks it up in map. HostNameVerifyier looks a
 * hostname up in doMainMap. Both checks are exact key lookups, and each returns true when its map
 * is null.
 */
package utils;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class GlobalTrustedServer {
    private static final String TAG = "SdkInvoker";
    /**
     * Only key presence is checked; addNew always stores true.
     */
    public Map<String,Boolean> map = new HashMap<>();
    public Map<String,Boolean> doMainMap = new HashMap<>();

    private static GlobalTrustedServer _instance ;
    public static GlobalTrustedServer getInstance(){
        if(_instance == null){
            _instance = new GlobalTrustedServer();
        }

        return _instance;
    }
    private GlobalTrustedServer(){
        String[] signArr ={
                "28F9990E6852833FA2466BE1B6857CFD6ACD30F6",
                "A7693741898C653C286A06B48132A729A0C07314",
                "400B104D8BAE9F2917214956EC5833612A71A5D1"
        };

        for(int i = 0; i < signArr.length; ++i){
            addNew(signArr[i]);
        }

        String[] domainArr ={
                "me.sample-host.example" ,
                "api.other-host.example" ,
                "av1.sample-host.example"
        };

        for(int i = 0; i < domainArr.length; ++i){
            addNewDoMain(domainArr[i]);
        }
    }

    public void addNew(String sign){
        map.put(sign , true);
    }
    public void addNewDoMain(String sign){
        doMainMap.put(sign , true);
    }

    public boolean checkServerSign(String sign){

        // A null map accepts every sign rather than rejecting it.
        if(map == null)
            return true;

        return map.containsKey(sign);
    }

    //校验
    public boolean verifyServerSign(byte[] data) throws NoSuchAlgorithmException {

        MessageDigest sha1;
        sha1 = MessageDigest.getInstance("SHA1");//指定算法

        // SHA-1 gives 20 bytes, so s below is 40 hex characters, the same form as the
        // constructor's entries.
        byte[] sign = sha1.digest(data);    //签名

        String s;
        s = byte2HexFormatted(sign);    //签名16进制表示
        boolean re = checkServerSign(s);
        Log.i(TAG,"checkServerSign:"+s+"  result:"+re);

        return re;
    }

    //字节数组转换成16进制表示
    private static String byte2HexFormatted(byte[] arr) {
        StringBuilder sb = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            // Negative bytes sign-extend, e.g. -1 gives ffffffff, trimmed below to ff; 14 gives e,
            // padded to 0e.
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            sb.append(h.toUpperCase());
        }
        return sb.toString();
    }

    public boolean HostNameVerifyier(String hostname)
    {
        if(doMainMap == null)
            return true;

        // Case-sensitive exact match, so a subdomain or differently cased name is rejected.
        return doMainMap.containsKey(hostname);
    }

}
