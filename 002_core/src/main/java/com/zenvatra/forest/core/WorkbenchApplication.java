package com.zenvatra.forest.core;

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
}
