/*
 * Interceptor for an HttpClient 4.x execute call. It times the invocation with a StopWatch and, in
 * finally, records the elapsed milliseconds whether the call returns or throws. The sample goes to
 * a dwhttpclient.execute timer tagged with the request's method and host. Subclasses change only
 * how method and host are read.
 */
package com.drarenor.app.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.StopWatch;

/**
 * HttpClient 4.x execute(HttpUriRequest)的执行时间，tag为请求的method与host
 */
public class HttpClientMetricsInterceptor implements MethodInterceptor {

	@Autowired
	@Lazy
	MeterRegistry registry;
	private final String METRICS_NAME = "dwhttpclient.execute";

	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		try {
			return methodInvocation.proceed();
		} finally {
			stopWatch.stop();
			// Precondition: the first argument is the request type the getters cast to; any other
			// type makes the cast throw from inside finally.
			Object request = methodInvocation.getArguments()[0];
			// String.valueOf turns a missing host into the text "null", because Micrometer does
			// not accept null tag values. Timing is in whole milliseconds, so a call under 1 ms
			// records 0.
			Timer.builder(METRICS_NAME).tag("method", getMethod(request))
					.tag("host", String.valueOf(getHost(request)))
					.register(registry).record(stopWatch.getTotalTimeMillis(),
							TimeUnit.MILLISECONDS);
		}
	}

	protected String getMethod(Object request) {
		return ((HttpUriRequest) request).getMethod();
	}

	protected String getHost(Object request) {
		return ((HttpUriRequest) request).getURI().getHost();
	}
}
