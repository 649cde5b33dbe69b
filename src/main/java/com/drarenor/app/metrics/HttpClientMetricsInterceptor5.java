/*
 * Reads method and host from an HttpClient 5.x request, so the inherited timing works for 5.x
 * execute calls.
 */
package com.drarenor.app.metrics;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.net.URIAuthority;

/**
 * HttpClient 5.x execute(ClassicHttpRequest)的执行时间，计时与4.x相同，只是从5.x的请求读取method与host
 */
public class HttpClientMetricsInterceptor5 extends HttpClientMetricsInterceptor {

	@Override
	protected String getMethod(Object request) {
		return ((ClassicHttpRequest) request).getMethod();
	}

	@Override
	protected String getHost(Object request) {
		URIAuthority authority = ((ClassicHttpRequest) request).getAuthority();
		// A request without an authority yields null, which the base class records as the host tag
		// "null".
		return authority == null ? null : authority.getHostName();
	}
}
