package com.obvotra.components.network;

import b.ac;
import b.s;

import com.obvotra.components.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * OkHTTP implementation for HttpResponse
 */

public class OkHttpResponse extends HttpResponse {

    private ac response;

    public OkHttpResponse(ac response){
        super();

        this.response = response;
    }

    @Override
    public List<NameValuePair> getHeaders() {

        // Returned as null, not as an empty list, when there is no response.
        List<NameValuePair> result = null;

        if (response != null){

            s headersSource = response.g();
            result = new ArrayList<>(headersSource.a());

            Set<String> headerKeys = headersSource.b();

            // Adds one pair for each key in the key set.
            for ( String key : headerKeys ){
                result.add(new NameValuePair(key,headersSource.a(key)));
            }
            
        }

        return result;
    }

    @Override
    public String getContentType() {
        // Null when there is no response.
        return (response != null) ? response.a("Content-Type"):null;
    }

    @Override
    public String getBodyString(){

        // Null when there is no response, or when reading the body fails with an IOException,
        // which is logged.
        if (response != null){

            try {

                return response.h().e();

            } catch (IOException e) {
                AppUtils.logErrorWithThrowable("MLResponse", "Error getting content as String", e);
            }
        }

        return null;


    }

    @Override
    public int getStatusCode() {
        // -1 means there is no response.
        return (response!=null) ? response.c():-1;
    }

    @Override
    public String getRedirectUrl() {

        // Stays empty when there is no response or no prior response.
        String result = "";

        if (response != null){
            ac priorResponce = response.j();

            if ( priorResponce != null ){
                result = priorResponce.a("location");
            }
        }

        return result;
    }
}
