package com.veldetia.smpl.net;

import b.l;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ab;

/**
 * Ensures response body converter is only invoked when response body is not empty
 */

public final class NullOnEmptyBodyConverterFactory extends b.d.a_2 {

    /**
     * @param type          type asked to convert
     * @param annotations   annotations corresponding to the type
     * @param retrofit      retrofit object
     * @return              Body converter specific to requested type
     */
    @Override
    public final b.d<ab, ?> a(
            final Type type, final Annotation[] annotations, l retrofit) {
        // The delegate is looked up once here and captured, so every body this converter handles
        // goes to the same delegate.
        final b.d delegate = retrofit.a(this, type, annotations);
        return new b.d() {
            /**
             * @param value Original response body
             * @return  Converted response body, or null for an empty body
             * @throws IOException
             */
            @Override
            public final Object a(Object value) throws IOException {
                ab body = (ab) value;
                // When body.b() returns 0 the delegate is never called and null is returned; any
                // other value passes the body to the delegate unchanged.
                return body.b() == 0 ? null : delegate.a(body);
            }
        };
    }
}
