/*
 * Mutable bean that pairs CloudBackupOptions with a File and is marked with the OpenAPI @Schema,
 * so its two getter/setter properties can appear in generated API docs.
 */
package com.zenvatra.forest.recovery.swaggerSchemas;

import com.zenvatra.forest.recovery.CloudBackupOptions;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.File;

@Schema()
public class CloudBackupMultipartFileContent {

    /**
     * Stays null until setParams runs, and nothing here validates it.
     */
    private CloudBackupOptions params;
    private File authenticationFile;

    public CloudBackupOptions getParams() {
        return params;
    }

    public void setParams(CloudBackupOptions params) {
        this.params = params;
    }

    public File getAuthenticationFile() {
        return authenticationFile;
    }

    public void setAuthenticationFile(File authenticationFile) {
        this.authenticationFile = authenticationFile;
    }
}
