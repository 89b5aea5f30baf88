package com.veldetia.smpl.net;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

/**
 * Ensures response body converter is only invoked when response body is not empty
 */

public final class NullOnEmptyBodyConverterFactory extends Converter.Factory {

    /**
     * @param type          type asked to convert
     * @param annotations   annotations corresponding to the type
     * @param retrofit      retrofit object
     * @return              Body converter specific to requested type
     */
    @Override
    public final Converter<ResponseBody, ?> responseBodyConverter(
            final Type type, final Annotation[] annotations, Retrofit retrofit) {
        // The delegate is looked up once here and captured, so every body this converter handles
        // goes to the same delegate.
        final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new Converter<ResponseBody, Object>() {
            /**
             * @param body Original response body
             * @return  Converted response body, or null for an empty body
             * @throws IOException
             */
            @Override
            public final Object convert(ResponseBody body) throws IOException {
                // When body.contentLength() returns 0 the delegate is never called and null is returned; any
                // other value passes the body to the delegate unchanged.
                return body.contentLength() == 0 ? null : delegate.convert(body);
            }
        };
    }
}
