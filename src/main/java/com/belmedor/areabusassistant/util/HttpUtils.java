/*
 * Sends HTTP requests through one shared FinalHttp client and reports each outcome through
 * ResultCallBack, with optional response caching in ACache. getSington creates the single
 * instance. post and get then call onStart and answer from the cache when isCache is set and an
 * entry exists. Otherwise they send the request, adding a token header for the cloud.example host.
 * Successful bodies that are neither empty nor [] are cached under a key built from the URL, the
 * parameters and the method. Separate helpers read a server's Date header and download an APK with
 * the shared client.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 网络获取数据以及提交数据
 */
public class HttpUtils {
    private Context context;
    private static HttpUtils httpUtils;

    /**
     * Created on the first request and then reused by post, get and downLoadApk.
     */
    private FinalHttp finalHttp;

    private ACache aCache;

    private HttpUtils(Context context){
        aCache=ACache.get(context);
        this.context=context;
    }

    /**
     * Keeps the application context from the first call; the contexts passed to later calls are
     * ignored.
     */
    public static HttpUtils getSington(Context context){
        if(httpUtils==null){
            httpUtils=new HttpUtils(context.getApplicationContext());
        }
        return httpUtils;
    }
    /** 获取验证码 */
    public static String convertToken()
    {
    	// Each digit of the millisecond clock is XORed with 117 and the length stays the same: '1'
    	// (49) becomes 'D' (68) and '0' (48) becomes 'E' (69), so 10 turns into DE.
    	String timeString = System.currentTimeMillis() + "";
    	char[] charStr = timeString.toCharArray();
    	for (int i = 0 ; i < charStr.length;i++)
    	{
    		charStr[i] ^= 117;
    	}
    	String result = new String(charStr);
    	return result;
    }

    /**
     * post 提交数据
     * @param url 请求服务器的地址
     * @param ajaxParams 请求参数
     * @param callBack 请求 回调
     */
    public void post(String url,AjaxParams ajaxParams,ResultCallBack callBack){
        post(url,ajaxParams,false,callBack);
    }

    /**
     * post 提交数据
     * @param url 请求服务器的地址
     * @param ajaxParams 请求参数
     * @param isCache 是否保存缓存  true:保存   false：不保存
     * @param resultCallBack 请求 回调
     */
    public  void post(final String url,final AjaxParams ajaxParams,final boolean isCache,final ResultCallBack resultCallBack){
        // onStart runs synchronously before the cache and connectivity checks, so callers see it
        // even for cached answers and immediate failures; only post checks connectivity.
        resultCallBack.onStart();

        if(isCache){
            String objectJson=aCache.getAsString(getLabel(url,ajaxParams,"post"));

            if(!TextUtils.isEmpty(objectJson)){
                resultCallBack.onSuccess(objectJson);
                return;
            }
        }

        if(!isNetworkConnected(context)){
            resultCallBack.onFailure(new Exception(""),0,"");
            return;
        }

        if (finalHttp == null)
        {
            finalHttp = new FinalHttp();
        }
        
        // The token is recomputed from the clock on every request to this host.
        if (url.startsWith("http://cloud.example:15510"))
        {
        	finalHttp.addHeader("User-Agent", "BusXing/Android");
        	finalHttp.addHeader("token", convertToken());
		}
        
        finalHttp.post(url, ajaxParams, new AjaxCallBack<Object>() {

            @Override
            public void onSuccess(Object objectJson) {
                super.onSuccess(objectJson);
				// 解密
            	if (url.equals(ServerURL.url_getBusWaiting)) {
					try {
						objectJson = AESOperator.getInstance().decrypt(objectJson.toString());
					} catch (Exception e) {
						e.printStackTrace();
						resultCallBack.onFailure(e, 0, e.getMessage());
						return;
					}
				}

                resultCallBack.onSuccess(objectJson);

                // The decrypted text is what gets cached, so a later cache hit needs no
                // decryption. Empty and [] bodies are never stored; the entry gets a lifetime of
                // 300 passed to ACache.
                if(isCache && !TextUtils.isEmpty(objectJson.toString()) && !objectJson.toString().trim().equals("[]"))
                    aCache.put(getLabel(url,ajaxParams,"post"), objectJson.toString(),300);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                resultCallBack.onFailure(t,errorNo,strMsg);
            }
        });
    }

    public void get(String url,AjaxParams ajaxParams,ResultCallBack callBack){
        get(url,ajaxParams,false,callBack);
    }

    public void get(String url,boolean isCache,ResultCallBack callBack){
        get(url,null,isCache,callBack);
    }

    public void get(String url,ResultCallBack callBack){
        get(url,null,false,callBack);
    }

    /**
     * get获取Object 对象
     * @param url
     * @param ajaxParams
     * @param isCache 是否保存缓存  true:保存   false：不保存
     * @param resultCallBack
     */
    private void get(String url,AjaxParams ajaxParams, final boolean isCache, final ResultCallBack resultCallBack){
        resultCallBack.onStart();

        if(isCache){
            String objectJson=aCache.getAsString(getLabel(url,ajaxParams,"get"));

            if(!TextUtils.isEmpty(objectJson)){
                resultCallBack.onSuccess(objectJson);
                return;
            }
        }

        if (finalHttp == null)
        {
            finalHttp = new FinalHttp();
        }
        
        if (url.startsWith("http://cloud.example:15510") )
        {
        	finalHttp.addHeader("token", convertToken());
        	finalHttp.addHeader("User-Agent", "BusXing/Android");
		}
        
        finalHttp.get(url, ajaxParams,new AjaxCallBack<Object>() {

            @Override
            public void onSuccess(Object objectJson) {
                super.onSuccess(objectJson);

                // Unlike post, get turns a null or empty body into a failure with errorNo 0.
                if(objectJson==null || TextUtils.isEmpty(objectJson.toString())) {
                    resultCallBack.onFailure(new Exception(""),0,"");
                    return;
                }

                resultCallBack.onSuccess(objectJson);

                if(isCache && !TextUtils.isEmpty(objectJson.toString()) && !objectJson.toString().trim().equals("[]"))
                    aCache.put(getLabel(url,ajaxParams,"get"), objectJson.toString(),300);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                resultCallBack.onFailure(t,errorNo,strMsg);
            }
        });
    }

    private String getLabel(String url,AjaxParams ajaxParams,String type){
        StringBuffer stringBuffer=new StringBuffer();
        stringBuffer.append(url);

        if(ajaxParams!=null)
            stringBuffer.append(ajaxParams.toString());

        stringBuffer.append(type);

        return  stringBuffer.toString();
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it returns
     * NetworkInfo.isAvailable.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * onSuccess receives an Object whose type depends on the path: a String from the cache or from
     * date formatting, a Long from getNetDatetime without a format, and otherwise the client's
     * response.
     */
    public interface ResultCallBack{
        public void onSuccess(Object object);

        public void onFailure(Throwable t, int errorNo, String strMsg);

        public void onStart();
    }

    /** 获取百度服务器的时间 */
    public void getBaiduDatetime(final String format,final ResultCallBack resultBack)
    {
        getNetDatetime("http://www.baidu.com", format,resultBack);
    }

    /** 获取网站服务器返回的时间 */
    public void getNetDatetime(String server,String dateformat,ResultCallBack resultBack)
    {    	
        // Connects on the calling thread and never calls onStart. getDate returns 0 when the
        // response has no Date header, and the local clock is used in that case.
        try {
            URL url=new URL(server);
            URLConnection uc=url.openConnection();
            uc.connect();
            long ld=uc.getDate();
            if(ld==0)
                ld=System.currentTimeMillis();
            Date date=new Date(ld);

            // With a pattern, the callback gets a String formatted in Locale.CHINA. With a null or
            // empty pattern, it gets the epoch milliseconds as a Long.
            if (!TextUtils.isEmpty(dateformat))
            {
            	//日期格式化
            	DateFormat dateFormat =new SimpleDateFormat(dateformat, Locale.CHINA);
                resultBack.onSuccess(dateFormat.format(date.getTime()));
            }else {
				resultBack.onSuccess(date.getTime());
			}
        } catch (MalformedURLException e) {
            	e.printStackTrace(); 
                resultBack.onFailure(e, 0, e.getMessage());
        } catch (IOException e) {
               e.printStackTrace(); 
               resultBack.onFailure(e, 0, e.getMessage());
        }
    }
    
    /**
     * Only the token header is added here, not User-Agent. The file goes to the fixed path shown,
     * and the outcome goes to callBack.
     */
    public void downLoadApk(String url,AjaxCallBack<File> callBack){
    	if (finalHttp == null)
		{
		    finalHttp = new FinalHttp();
		}
    	if (url.startsWith("http://cloud.example:15510"))
    	{
    		finalHttp.addHeader("token", convertToken());
		}
		finalHttp.download(url, "/mnt/sdcard/luoyang.apk", callBack);
    }
}
