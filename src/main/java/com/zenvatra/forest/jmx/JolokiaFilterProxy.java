/*
 * Wraps a filter, loaded by class name at runtime, in a Spring DelegatingFilterProxy and
 * initialises it on the first request it handles, using this proxy's own filter configuration. If
 * the class cannot be loaded or instantiated, a pass-through filter takes its place, so requests
 * still continue down the chain.
 */
package com.zenvatra.forest.jmx;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.filter.GenericFilterBean;

public class JolokiaFilterProxy extends DelegatingFilterProxy {
    /**
     * Shared by all request threads and flipped to true once, after the delegate's init has
     * returned.
     */
    private AtomicBoolean inited = new AtomicBoolean();

    public JolokiaFilterProxy() {
        // Each proxy gets its own new delegate instance, because the static factory is called
        // directly here.
        super(createJolokiaFilter());
    }

    @Override
    protected void invokeDelegate(Filter delegate, ServletRequest request, ServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // The unlocked check skips locking once init is done, and the second check inside the lock
        // lets only one thread call init. If init throws, the flag stays false, so the next
        // request tries again.
        if (!inited.get()) {
            synchronized (inited) {
                if (!inited.get()) {
                    delegate.init(getFilterConfig());
                    inited.set(true);
                }
            }
        }
        super.invokeDelegate(delegate, request, response, filterChain);
    }

    @Bean
    public static Filter createJolokiaFilter() {
        try {
            // Requires a public no-argument constructor. Only the three caught exceptions fall
            // back; a loaded class that is not a Filter fails the cast and propagates.
            return (Filter)JolokiaFilterProxy.class.getClassLoader().loadClass("com.zenvatra.graphdb.server.JolokiaFilter").newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // return a pass-through filter
            return new GenericFilterBean() {
                @Override
                public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
                    filterChain.doFilter(servletRequest, servletResponse);
                }
            };
        }
    }
}
