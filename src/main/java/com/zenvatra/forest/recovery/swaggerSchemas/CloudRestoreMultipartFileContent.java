/*
 * Mutable bean with the same shape as the backup holder but carrying CloudRestoreOptions; it is
 * marked as an OpenAPI schema that exposes the options and a File.
 */
package com.zenvatra.forest.recovery.swaggerSchemas;

import com.zenvatra.forest.recovery.CloudRestoreOptions;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.File;

@Schema()
public class CloudRestoreMultipartFileContent {

    private CloudRestoreOptions params;
    /**
     * Starts null, and the setter stores the reference it is given without checking it.
     */
    private File authenticationFile;

    public CloudRestoreOptions getParams() {
        return params;
    }

    public void setParams(CloudRestoreOptions params) {
        this.params = params;
    }

    public File getAuthenticationFile() {
        return authenticationFile;
    }

    public void setAuthenticationFile(File authenticationFile) {
        this.authenticationFile = authenticationFile;
    }
}
