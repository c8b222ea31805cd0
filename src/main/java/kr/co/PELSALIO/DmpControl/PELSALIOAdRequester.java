/*
 * Posts a URL-encoded form describing the device and the slot to an ad server and turns the
 * response stream into a PELSALIOAdElem. requestAd builds the body with makeParam, which gathers
 * device values from PhoneManager and writes each one through appendParams. It then opens the
 * connection, writes the body and hands the response stream to PELSALIOAdElem.createAdElem.
 * Failures in the network step show up as a null return plus an error value in AdStateManage, not
 * as an exception.
 */
package kr.co.PELSALIO.DmpControl;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PELSALIOAdRequester {
    /**
     * Used whenever deliveryURL is null or empty.
     */
    private static final String DEFAULT_DLY_URL = "http://203.0.113.15/cd/cdNavi/retrieveImage.dmd";
    /**
     * Both timeouts are in milliseconds, so connecting and reading each give up after 10 seconds.
     */
    private static int CON_TIMEOUT = 10000;
    private static int READ_TIMEOUT = 10000;

    /**
     * PELSALIOAdElem소스를 Server에서 Retrieve할때 로직을 처리함
     * @param context Activity Context
     * @param deliveryURL Default URL , 기본 URL
     * @param slotID 광고 집행 Slot ID , AppID
     * @param houseAD 기본 광고 출력 여부
     * @return 처리결과의 소스값
     */
    public static PELSALIOAdElem requestAd(Context context, String deliveryURL, String slotID, boolean houseAD) {
        AdStateManage.getInstance().setError(0); // a new request starts without the last one's error
        PELSALIOAdElem elem = null;
        // Built before the try block, so an exception thrown inside makeParam reaches the caller
        // instead of becoming a null result.
        String postString = makeParam(context, slotID, houseAD);
        BufferedWriter writer = null;
        BufferedReader reader = null;
        if(PhoneManager.RemainLog()) {
            Log.d("DMP", String.format("Request Param:%s", postString));
        }
        try {
            URL url;
            if(deliveryURL != null && deliveryURL.length() > 0)
                url = new URL(deliveryURL);
            else
                url = new URL(DEFAULT_DLY_URL);

            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST"); // Server로 요청보내기
            conn.setDoOutput(true);
            // The body holds only URL-encoded text, which is ASCII, so its char count equals its
            // byte count under the writer's default charset.
            conn.setRequestProperty("Content-Length", Integer.toString(postString.length()));
            conn.setConnectTimeout(CON_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            OutputStream reqStream = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(reqStream));

            writer.write(postString);
            // Closing flushes the body and ends the request output; the response is only read
            // after this.
            writer.close();

            // getInputStream completes the exchange and throws an IOException on a connection
            // failure, a timeout or an HTTP status of 400 or above; the catch below handles it.
            elem = PELSALIOAdElem.createAdElem(context, conn.getInputStream());
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure leaves elem null and records 5 in AdStateManage.
            AdStateManage.getInstance().setError(5);
        }
        finally {
            try {
                if(writer != null) writer.close();
                if(reader != null) reader.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Null after any caught failure; otherwise whatever createAdElem returned, which may
        // itself be null.
        return elem;
    }

    /**
     * 광고출판을 위한 Request param 생성
     * @param context Application Context
     * @param slotID AppID
     * @param houseAD 기본 광고 여부
     * @return Request String param
     */
    private static String makeParam(Context context, String slotID, boolean houseAD) {
        // appendParams starts every pair with an ampersand, so the result does too. For example,
        // slotID A1, no phone number, brand kx, model "M 1" and no IP give
        // &slotID=A1&ctn=&carrier=K&model=M+1&ip=&houseAD=FALSE.
        StringBuilder param = new StringBuilder();

        String phoneNo = PhoneManager.getPhoneNumber(context);
        String carrier = PhoneManager.getBrand();
        String model = PhoneManager.getModel();
        String ip = PhoneManager.getLocalIpAddress();

        appendParams(param, "slotID", slotID);

        if(PhoneManager.RemainLog()) {
            Log.d("PELSALIO", String.format("phoneNo:%s", phoneNo));
        }

        if(phoneNo==null)
        {
            appendParams(param, "ctn", "");
        }else
        {
            appendParams(param, "ctn", phoneNo);
        }

        if(PhoneManager.RemainLog()) {
            Log.d("PELSALIO", String.format("carrier:%s", carrier));
        }
        if(carrier==null)
        {
            appendParams(param, "carrier", "");
        }else
        {
            // Only the upper-cased first letter of the brand is sent, and only when it is L, S or
            // K; any other brand is sent empty. An empty brand string makes charAt throw here.
            char ch = Character.toUpperCase(carrier.charAt(0));

            if(ch=='L'||ch=='S'||ch=='K')
            {
                carrier = Character.toString(ch);
                appendParams(param, "carrier", carrier);
            }else
            {
                appendParams(param, "carrier", "");
            }
        }

        if(PhoneManager.RemainLog()) {
            Log.d("PELSALIO", String.format("model:%s", model));
        }
        if(model==null)
        {
            appendParams(param, "model", "");
        }else
        {
            appendParams(param, "model", model);
        }

        if(PhoneManager.RemainLog()) {
            Log.d("PELSALIO", String.format("ip:%s", ip));
        }
        if(ip==null)
        {
            appendParams(param, "ip", "");
        }else
        {
            appendParams(param, "ip", ip);
        }
        // houseAD is sent as the literal upper-case word TRUE or FALSE.
        if (houseAD)
            appendParams(param, "houseAD", "TRUE");
        else
            appendParams(param, "houseAD", "FALSE");

        return param.toString();
    }

    /**
     * String값의 Paramater name붙이는 함수
     * @param param Parameter
     * @param name parameter name
     * @param value parameter value
     */
    private static void appendParams(StringBuilder param, String name, String value) {
        try {
            // A null or whitespace-only value still emits the name with an empty value, so every
            // field is always present. Non-blank values are encoded untrimmed, so "M 1" becomes
            // M+1.
            if(value == null || value.trim().length() == 0)
                param.append("&").append(URLEncoder.encode(name, "UTF-8")).append("=");
            else
                param.append("&").append(URLEncoder.encode(name, "UTF-8"))
                        .append("=").append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this is not expected to run; if it did, the pair
            // would simply be left out of the body.
            e.printStackTrace();
        }
    }
}
