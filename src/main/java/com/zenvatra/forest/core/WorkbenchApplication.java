package com.zenvatra.forest.core;

import com.zenvatra.forest.jmx.JolokiaAgentServlet;
import com.zenvatra.forest.jmx.JolokiaFilterProxy;
import com.zenvatra.forest.jmx.JolokiaHttpRequestHandlerServlet;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker;
import com.zenvatra.graphdb.http.RDF4JProtocolServlet;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;

/**
 * Starts the workbench server: every part under com.zenvatra.forest, on the HTTP port of the
 * settings (graphdb.connector.port).
 */
@SpringBootApplication(scanBasePackages = "com.zenvatra.forest")
public class WorkbenchApplication {

	public static void main(String[] args) {
		SpringApplication application = new SpringApplication(WorkbenchApplication.class);
		application.setDefaultProperties(Map.of("server.port", Config.getHttpPort()));
		application.run(args);
	}

	/**
	 * The engine server's RDF4J protocol endpoint, which another instance uses when this one is its
	 * remote location.
	 */
	@Bean
	public ServletRegistrationBean<RDF4JProtocolServlet> rdf4jProtocolServlet(
		GraphDBRepositoryAccessChecker accessChecker) {
		return new ServletRegistrationBean<>(new RDF4JProtocolServlet(accessChecker), "/protocol", "/repositories/*");
	}

	@Bean
	public FilterRegistrationBean<VersionUrlRewriteFilter> versionUrlRewriteFilter() {
		FilterRegistrationBean<VersionUrlRewriteFilter> registration =
			new FilterRegistrationBean<>(new VersionUrlRewriteFilter());
		registration.addUrlPatterns("/*");
		return registration;
	}

	/**
	 * The Jolokia agent bean answers on /jolokia/* through the handler servlet named after it,
	 * started with the program.
	 */
	@Bean
	public ServletRegistrationBean<JolokiaHttpRequestHandlerServlet> jolokiaServlet() {
		ServletRegistrationBean<JolokiaHttpRequestHandlerServlet> registration =
			new ServletRegistrationBean<>(new JolokiaHttpRequestHandlerServlet(), "/jolokia/*");
		registration.setName("jolokia-agent");
		registration.setLoadOnStartup(1);
		return registration;
	}

	/**
	 * Keeps Spring Boot from registering the agent bean, itself a servlet, a second time.
	 */
	@Bean
	public ServletRegistrationBean<JolokiaAgentServlet> jolokiaAgentBean(JolokiaAgentServlet agent) {
		ServletRegistrationBean<JolokiaAgentServlet> registration = new ServletRegistrationBean<>(agent);
		registration.setEnabled(false);
		return registration;
	}

	@Bean
	public FilterRegistrationBean<JolokiaFilterProxy> jolokiaFilterProxy() {
		FilterRegistrationBean<JolokiaFilterProxy> registration = new FilterRegistrationBean<>(new JolokiaFilterProxy());
		registration.addUrlPatterns("/jolokia/*");
		return registration;
	}
}
