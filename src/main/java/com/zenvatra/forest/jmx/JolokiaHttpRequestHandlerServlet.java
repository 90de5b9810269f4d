package com.zenvatra.forest.jmx;

import jakarta.servlet.ServletException;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.HttpRequestHandlerServlet;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Custom implementation of {@link HttpRequestHandlerServlet}.
 * We lookup the bean managed by spring instead of instantiating a new one.
 */
public class JolokiaHttpRequestHandlerServlet extends HttpRequestHandlerServlet {

    @Override
    public void init() throws ServletException {
        WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
        // The servlet name must match the Spring bean name of the agent. The bean is initialised
        // with this servlet's config before the parent init looks up the handler.
        JolokiaAgentServlet jolokiaAgentServlet = wac.getBean(getServletName(), JolokiaAgentServlet.class);
        jolokiaAgentServlet.init(getServletConfig());
        super.init();
    }
}
