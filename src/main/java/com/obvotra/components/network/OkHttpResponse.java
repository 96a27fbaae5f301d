/*
 * Adapts an OkHttp Response to the HttpResponse accessors. Every accessor tolerates a null wrapped
 * response and then returns a fixed default: null headers, content type and body, status -1 and an
 * empty redirect URL.
 */
package com.obvotra.components.network;

import okhttp3.Headers;
import okhttp3.Response;

import com.obvotra.components.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * OkHTTP implementation for HttpResponse
 */

public class OkHttpResponse extends HttpResponse {

    private Response response;

    public OkHttpResponse(Response response){
        super();

        this.response = response;
    }

    @Override
    public List<NameValuePair> getHeaders() {

        List<NameValuePair> result = null;

        if (response != null){

            Headers headersSource = response.headers();
            // A header sent with several values, such as Set-Cookie, becomes several pairs with
            // the same name, and those pairs count as equal under NameValuePair.equals.
            result = new ArrayList<>(headersSource.size());

            Set<String> headerKeys = headersSource.names();

            // Adds one pair for each value of each key in the key set.
            for ( String key : headerKeys ){
                for ( String value : headersSource.values(key) ){
                    result.add(new NameValuePair(key,value));
                }
            }
            
        }

        return result;
    }

    @Override
    public String getContentType() {
        return (response != null) ? response.header("Content-Type"):null;
    }

    @Override
    public String getBodyString(){

        if (response != null){

            try {

                // string() reads the body to the end and closes it, so it works once per response;
                // an IOException is logged and null returned.
                return response.body().string();

            } catch (IOException e) {
                AppUtils.logErrorWithThrowable("MLResponse", "Error getting content as String", e);
            }
        }

        return null;


    }

    @Override
    public int getStatusCode() {
        return (response!=null) ? response.code():-1;
    }

    @Override
    public String getRedirectUrl() {

        String result = "";

        if (response != null){
            // priorResponse is set only when OkHttp followed a redirect or retry; with none the
            // result stays empty, and a prior response without a Location header gives null.
            Response priorResponce = response.priorResponse();

            if ( priorResponce != null ){
                result = priorResponce.header("location");
            }
        }

        return result;
    }
}
