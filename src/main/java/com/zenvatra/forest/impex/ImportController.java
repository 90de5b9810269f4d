/*
 * Serves REST endpoints that start, update, list, cancel and clear data imports into one
 * repository from four sources: files under a server import directory, uploaded files, text
 * snippets and URLs. Each handler resolves the semantic location from the request header and hands
 * its local work as a callback to the remote-proxy helper, together with the request, response and
 * location. Import handlers work out an RDF format, fill in default base URI, name and type on the
 * ImportSettings, and submit it to the executor for that source. The matching update handlers save
 * the settings to that executor's status service instead of submitting. A static multimap shared
 * by all requests records files found inside imported server directories, and the server listing
 * reads it.
 */
package com.zenvatra.forest.impex;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.zenvatra.forest.core.GraphDBMultipartFile;
import com.zenvatra.forest.core.error.GraphDBWorkbenchException;
import com.zenvatra.forest.core.proxy.ProxyToRemoteSesame;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.forest.core.util.ResourceUtils;
import com.zenvatra.forest.security.utils.SecurityUtils;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParserRegistry;
import org.eclipse.rdf4j.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every handler here except the default-settings one routes through the proxy helper, so the
 * class-level path is the prefix for all of them.
 */
@RequestMapping({"/rest/repositories/{repositoryID}/import"})
@Controller
@Tag(name = "Data Import", description = "Manage data import operations")
public class ImportController {
    // Mirrors the class-level request mapping so other code can build the same path.
    public static final String BASE_URL = "/rest/repositories/{repositoryID}/import";
    // Read at 88 with "impex.dir" as the second key, so the resolved directory can come from
    // either property.
    private static final String IMPORT_DIRECTORY_PROPERTY = "graphdb.workbench.importDirectory";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    // Shared across requests and threads, and keyed by repository ID. Values are file names
    // relative to the import directory, collected from directories submitted for server import.
    // The synchronized wrapper guards single calls such as put and containsValue.
    protected static final Multimap<String, String> subTasks = Multimaps.synchronizedListMultimap(ArrayListMultimap.create());

    @Autowired
    private SemanticDataManagement dataManagement;
    @Autowired
    private ResourceUtils resourceUtils;
    @Autowired
    private ExecutorProvider executorProvider;
    // Runs server-directory imports and owns their status service; the server listing and resets
    // also read that status.
    @Autowired
    private FileTasksExecutor fileImportExecutor;
    // Handles uploaded files, stores them under generated server names and keeps their status.
    @Autowired
    private UserFileTasksExecutor fileUploadExecutor;
    // Takes the raw text snippet as the import data.
    @Autowired
    private StringTasksExecutor stringTaskExecutor;
    // Takes a parsed URL as the import source.
    @Autowired
    private URLTasksExecutor urlTasksExecutor;
    @Autowired
    private ProxyToRemoteSesame proxyToRemoteSesame;

    // Resolved on every call instead of cached, so each use reads the current property value.
    private String getImportDirectory() {
        return (String) resourceUtils.getNewOrDeprecatedProperty(IMPORT_DIRECTORY_PROPERTY, "impex.dir");
    }

    @Operation(summary = "Import a server file into the repository", responses = {@ApiResponse(responseCode = "200", description = "OK", content = {@Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))}), @ApiResponse(responseCode = "400", description = "Bad Request", content = {@Content(mediaType = "application/json", schema = @Schema(implementation = String.class))}), @ApiResponse(responseCode = "401", description = "Unauthorized", content = {@Content}), @ApiResponse(responseCode = "403", description = "Forbidden", content = {@Content}), @ApiResponse(responseCode = "404", description = "Not Found", content = {@Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))})})
    @RequestMapping(value = {"/server"}, method = {RequestMethod.POST})
    public ResponseEntity<String> importServerFile(@PathVariable("repositoryID") final String repositoryID, @RequestBody ServerImportBody importBody, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The location and repository are resolved before any proxying, so the write-access check
        // in getRepository runs even when the request is later forwarded.
        SemanticLocation location = this.dataManagement.getLocationFromHeaderOrThrow();
        SemanticRepository repo = this.getRepository(repositoryID, location, request);

        // A missing body is replaced with a fresh ServerImportBody, so the file names come from
        // that object's defaults.
        if (importBody == null) {
            importBody = new ServerImportBody();
        }

        // fileNames and importSettings are copied into locals because importBody is reassigned at
        // 98 and so cannot be captured by the lambda below.
        String[] fileNames = importBody.getFileNames();
        File[] importFiles = new File[fileNames.length];
        File importBaseDirectory = new File(this.getImportDirectory(), "");
        // Validation runs for all names before anything is submitted. One name outside the
        // directory or missing rejects the whole request, and no task starts.
        for (int i = 0; i < fileNames.length; i++) {
            importFiles[i] = new File(this.getImportDirectory(), fileNames[i]);
            // Names such as "../secret.ttl" resolve outside the base directory and are rejected
            // with 400 before the existence check, so such requests do not learn whether those
            // files exist.
            if (!isInsideDirectory(importBaseDirectory, importFiles[i])) {
                return new ResponseEntity(String.format("File %s is not in the import directory", fileNames[i]), HttpStatus.BAD_REQUEST);
            }
            if (!importFiles[i].exists()) {
                return new ResponseEntity(String.format("File %s does not exist", fileNames[i]), HttpStatus.NOT_FOUND);
            }
            // A directory's RDF files are recorded as subtasks under this repository before
            // submission.
            if (importFiles[i].isDirectory()) {
                collectSubtasks(importFiles[i], repositoryID);
            }
            // If this exact name was stored earlier as a subtask of a directory import, one
            // occurrence is dropped because it is now imported on its own. For example, importing
            // "dir" records "dir/a.ttl", and a later request naming "dir/a.ttl" removes it.
            if (subTasks.containsValue(fileNames[i])) {
                subTasks.values().remove(fileNames[i]);
            }
        }

        // Formats come only from the file name, because no MIME type is passed; an unrecognised
        // extension leaves a null entry.
        RDFFormat[] fileFormats = new RDFFormat[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            fileFormats[i] = getRdfFormat(fileNames[i], null);
        }

        String[] submitResults = new String[fileNames.length];
        ImportSettings importSettings = importBody.getImportSettings();
        return (ResponseEntity) this.proxyToRemoteSesame.proxyWithBodyToRemoteIfNeeded(importBody, request, response, location, () -> {
            for (int i = 0; i < fileNames.length; i++) {
                try {
                    ImportSettings settings;
                    // Settings sent with the request are adapted per file name. Without them, the
                    // settings last saved in the status service for that file are reused.
                    if (importSettings != null) {
                        settings = importSettings.forName(fileNames[i]);
                    } else {
                        settings = this.fileImportExecutor.getStatusService().getImportInfo(repositoryID, fileNames[i]);
                    }
                    // A missing base URI defaults to the file's own URI, built from the absolute
                    // path of the file under the import directory.
                    if (settings.getBaseURI() == null) {
                        settings.setBaseURI(importFiles[i].toURI().toString());
                    }
                    ResponseEntity<String> submitResult = this.fileImportExecutor.submitTask(repo, location.isLocal(), importFiles[i], fileNames[i], fileFormats[i], settings);
                    // A 400 from the executor is only logged. Its body is still collected and the
                    // loop moves on to the next file.
                    if (submitResult.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
                        this.logger.warn("Task was not submitted for import {}", submitResult.getBody());
                    }
                    submitResults[i] = submitResult.getBody();
                } catch (RuntimeException ise) {
                    return new ResponseEntity(ise.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
                }
            }
            // Results keep request order and are joined with ";". For example, two files give
            // "resultA;resultB", and a null body appears as "null".
            return new ResponseEntity(String.join(";", submitResults), HttpStatus.ACCEPTED);
        });
    }


    // Both paths are made absolute and normalized so that ".." segments are resolved before
    // comparing. Path.startsWith matches whole name elements, so "/imports2/x" is not inside
    // "/imports".
    private static boolean isInsideDirectory(File baseDirectory, File file) {
        Path base = baseDirectory.toPath().toAbsolutePath().normalize();
        return file.toPath().toAbsolutePath().normalize().startsWith(base);
    }

    // Requests carrying a non-empty proxied-from header skip the write-access check and look the
    // repository up directly on the location. All others must pass the WRITE_REPO check.
    private SemanticRepository getRepository(String repository, SemanticLocation location, HttpServletRequest request) {
        if (StringUtils.isEmpty(request.getHeader(ProxyToRemoteSesame.PROXIED_FROM_HEADER))) {
            return SecurityUtils.getRepositoryWithSecurityCheck(repository, location, GraphDBRepositoryAccessChecker.AccessType.WRITE_REPO);
        }
        return location.getRepository(repository);
    }

    // A non-empty MIME type takes priority and the file name is then ignored, so an unknown MIME
    // type gives null even for a name like "data.ttl". Without a MIME type, the format comes from
    // the name's extension. Callers receive null rather than an exception when nothing matches.
    private RDFFormat getRdfFormat(String fileName, String dataFormat) throws GraphDBWorkbenchException {
        Optional<RDFFormat> fileFormat;
        if (!StringUtils.isEmpty(dataFormat)) {
            fileFormat = RDFParserRegistry.getInstance().getFileFormatForMIMEType(dataFormat);
        } else {
            fileFormat = RDFParserRegistry.getInstance().getFileFormatForFileName(fileName);
        }
        return fileFormat.isPresent() ? fileFormat.get() : null;
    }

    // Names are made relative to the import directory, not to dir, so they match the names clients
    // send and the names the listing builds. A name already held under any repository is not added
    // again, because containsValue searches every key.
    private void collectSubtasks(File dir, String repositoryID) throws IOException {
        Path importDirectory = Paths.get(getImportDirectory());
        Collection<Path> paths = ImportFileLister.listRDFFiles(dir.toPath(), true).keySet();
        for (Path path : paths) {
            String fileName = importDirectory.relativize(path).toString();
            if (!subTasks.containsValue(fileName)) {
                subTasks.put(repositoryID, fileName);
            }
        }
    }

    @Operation(summary = "Cancel server file import operation", responses = {@ApiResponse(responseCode = "200", description = "OK", content = {@Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))}), @ApiResponse(responseCode = "400", description = "Bad request", content = {@Content(mediaType = "text/plain", schema = @Schema(implementation = String.class))}), @ApiResponse(responseCode = "401", description = "Unauthorized", content = {@Content}), @ApiResponse(responseCode = "403", description = "Forbidden", content = {@Content})})
    @RequestMapping(value = {"/server"}, method = {RequestMethod.DELETE})
    public ResponseEntity<String> interruptServerImport(@PathVariable("repositoryID") final String repositoryID, @RequestParam("name") @Parameter(description = "The filename import to interrupt.") final String name, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Cancelling works by repository and file name only. No format or settings are needed, and
        // the executor decides the response.
        return (ResponseEntity) this.proxyToRemoteSesame.proxyToRemoteIfNeeded(request, response, this.dataManagement.getLocationFromHeaderOrThrow(), () -> this.fileImportExecutor.interruptTask(repositoryID, name));
    }

    @Operation(summary = "Get server files available for import", responses = {@ApiResponse(responseCode = "200", description = "OK", content = {@Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = ImportSettings.class)))}), @ApiResponse(responseCode = "401", description = "Unauthorized", content = {@Content}), @ApiResponse(responseCode = "403", description = "Forbidden", content = {@Content})})
    @RequestMapping(value = {"/server"}, method = {RequestMethod.GET}, produces = {"application/json"})
    public ResponseEntity<List<ImportSettings>> listServerFiles(@PathVariable("repositoryID") final String repositoryID, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The listing is built inside the callback, so the import directory is scanned only when
        // the proxy helper runs it.
        return (ResponseEntity) this.proxyToRemoteSesame.proxyToRemoteIfNeeded(request, response, this.dataManagement.getLocationFromHeaderOrThrow(), () -> {
            List<ImportSettings> localPaths = this.getImportSettingsForServerFiles(repositoryID);
            return new ResponseEntity(localPaths, HttpStatus.OK);
        });
    }

    @Hidden
    @RequestMapping(value = {"/server/status"}, method = {RequestMethod.DELETE})
    public ResponseEntity<String> deleteServerStatus(@PathVariable("repositoryID") final String repositoryID, @RequestBody final List<String> names, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Server-file statuses are always reset here, never removed, because remove is fixed to
        // false.
        return (ResponseEntity) this.proxyToRemoteSesame.proxyWithBodyToRemoteIfNeeded(names, request, response, this.dataManagement.getLocationFromHeaderOrThrow(), () -> this.removeOrResetStatus(this.fileImportExecutor, repositoryID, names, false));
    }

    // Every RDF path found under the import directory becomes one ImportSettings entry. Each entry
    // starts from the saved status for its relative name, and type, size and timestamps are then
    // filled in from disk.
    private List<ImportSettings> getImportSettingsForServerFiles(String repositoryString) throws IOException {
        Path importDirectory = Paths.get(getImportDirectory());
        Collection<Path> rdfFiles = ImportFileLister.listRDFFiles(importDirectory, true).keySet();
        return rdfFiles.stream().map(p -> {
            ImportStatusService importStatusService = this.fileImportExecutor.getStatusService();
            String fileName = importDirectory.relativize(p).toString();
            ImportSettings s = importStatusService.getImportInfo(repositoryString, fileName);
            // Files recorded as directory subtasks get their added/removed statement count zeroed
            // on the returned settings.
            if (subTasks.containsValue(fileName)) {
                s.setAddedRemovedStatements(0L);
            }
            if (Files.isDirectory(p)) {
                s.setType("directory");
                ImportStatusService.DirectoryImportInfo directoryImportInfo = new ImportStatusService.DirectoryImportInfo();
                // The stream lambda cannot throw a checked IOException, so it is wrapped in
                // RuntimeException. One unreadable directory therefore fails the whole listing.
                try {
                    directoryImportInfo.setDirectoryImportInfo(p);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // A directory's size and last-modified time come from DirectoryImportInfo computed
                // over its path, not from the directory entry itself.
                s.setFileSize(directoryImportInfo.getSize());
                s.setLastModified(directoryImportInfo.getLastModifiedTime());
            } else {
                s.setType("file");
                s.setFileSize(p.toFile());
                s.setFileLastModified(p.toFile());
            }
            return s;
        }).collect(Collectors.toList());
    }


    @Hidden
    @RequestMapping(value = {"/upload/file"}, method = {RequestMethod.POST}, consumes = {"multipart/form-data"})
    public ResponseEntity<String> importFileUpload(@PathVariable("repositoryID") final String repositoryID, @RequestPart("importSettings") ImportSettings importSettings, @RequestPart(value = "file", required = false) MultipartFile file, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // startImport is true here, so the uploaded file is submitted for import; the update
        // variant below only saves settings.
        return (ResponseEntity) this.proxyToRemoteSesame.proxyToRemoteIfNeeded(request, response, this.dataManagement.getLocationFromHeaderOrThrow(), () -> fileUpload(repositoryID, importSettings, file, true, request));
    }

    @Hidden
    @RequestMapping(value = {"/upload/update/file"}, method = {RequestMethod.POST}, consumes = {"multipart/form-data"})
    public ResponseEntity<String> modifyFileUpload(@PathVariable("repositoryID") final String repositoryID, @RequestPart("importSettings") ImportSettings importSettings, @RequestPart(value = "file", required = false) MultipartFile file, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return (ResponseEntity) this.proxyToRemoteSesame.proxyToRemoteIfNeeded(request, response, this.dataManagement.getLocationFromHeaderOrThrow(), () -> fileUpload(repositoryID, importSettings, file, false, request));
    }

    // Handles both upload endpoints. A new file replaces any file stored earlier under the same
    // import name, while a request without a file reuses the stored one. Size and last-modified
    // time are always taken from the file on disk.
    private ResponseEntity<String> fileUpload(String repository, ImportSettings importSettings, MultipartFile file, boolean startImport, HttpServletRequest request) throws GraphDBWorkbenchException {
        String fileName = importSettings.getName();
        importSettings.setType("file");
        File fileToImport;
        try {
            // The upload directory is created before any file is written into it.
            this.fileUploadExecutor.createUplodadeFilesDirectory();
            // Saved settings are looked up by the client-supplied name; their data field holds the
            // generated server filename of any earlier upload.
            ImportSettings savedSettings = this.fileUploadExecutor.getStatusService().getImportInfo(repository, fileName);
            if (file != null) {
                // The earlier upload is deleted before the new one is stored, so each import name
                // keeps at most one file on disk.
                if (savedSettings.getData() != null) {
                    File previousFile = this.fileUploadExecutor.getPathForFilename(savedSettings.getData()).toFile();
                    Files.deleteIfExists(previousFile.toPath());
                }
                // The stored file gets a generated name, and the settings record that name as
                // their data. The client name is kept only as the import name.
                String serverFilename = this.fileUploadExecutor.createFilename();
                importSettings.setData(serverFilename);
                fileToImport = this.fileUploadExecutor.getPathForFilename(serverFilename).toFile();
                // GraphDBMultipartFile is moved with its own moveTo; any other MultipartFile is
                // written with transferTo.
                if (file instanceof GraphDBMultipartFile) {
                    ((GraphDBMultipartFile) file).moveTo(fileToImport);
                } else {
                    file.transferTo(fileToImport);
                }
            } else {
                importSettings.setData(savedSettings.getData());
                fileToImport = this.fileUploadExecutor.getPathForFilename(savedSettings.getData()).toFile();
            }
            importSettings.setFileSize(fileToImport);
            importSettings.setFileLastModified(fileToImport);
        } catch (IOException e) {
            throw new GraphDBWorkbenchException("Cannot save uploaded file.", e);
        }
        RDFFormat fileFormat = getRdfFormat(fileName, null);
        // Only real imports get a default base URI. For example, "data.ttl" becomes
        // "file:/uploaded/generated/data.ttl", while updates keep whatever base URI was sent.
        if (startImport && StringUtils.isEmpty(importSettings.getBaseURI())) {
            importSettings.setBaseURI("file:/uploaded/generated/" + fileName);
        }
        try {
            SemanticLocation location = this.dataManagement.getLocationFromHeaderOrThrow();
            SemanticRepository repo = getRepository(repository, location, request);

            if (startImport) {
                return this.fileUploadExecutor.submitTask(repo, location.isLocal(), fileToImport, fileName, fileFormat, importSettings);
            }
            // Updates save the settings, including the new data name and size, without starting a
            // task.
            this.fileUploadExecutor.getStatusService().saveImportFile(repository, importSettings);
            return new ResponseEntity("Task updated.", HttpStatus.OK);
        } catch (Exception e) {
            // Any failure while resolving the repository, submitting or saving is logged and
            // returned as a 500 whose text starts with "File not loaded; ".
            this.logger.error(e.getMessage(), e);
            return new ResponseEntity("File not loaded; " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    @Hidden
    @RequestMapping(value = {"/upload"}, method = {RequestMethod.DELETE})
    public ResponseEntity<String> interruptUpload(@PathVariable("repositoryID") final String repositoryID, @RequestParam(name = "type", defaultValue = "file") final String type, @RequestParam("name") final String name, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return (ResponseEntity) this.proxyToRemoteSesame.proxyToRemoteIfNeeded(request, response, this.dataManagement.getLocationFromHeaderOrThrow(), () -> {
            // File and directory uploads share one executor. Text and URL imports have their own,
            // and any other type raises an exception. When no type is given, the request parameter
            // default makes it "file".
            switch (type) {
                case "file":
                case "directory":
                    return this.fileUploadExecutor.interruptTask(repositoryID, name);
                case "url":
                    return this.urlTasksExecutor.interruptTask(repositoryID, name);
                case "text":
                    return this.stringTaskExecutor.interruptTask(repositoryID, name);
            }
            throw new GraphDBWorkbenchException("Unknown type: " + type);
        });
    }

    @Hidden
    @RequestMapping(value = {"/upload/text"}, method = {RequestMethod.POST})
    public ResponseEntity<String> importTextUpload(@PathVariable("repositoryID") final String repositoryID, @RequestBody ImportSettings importSettings, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Shares textUpload with the update endpoint; only the startImport flag differs.
        return textUpload(repositoryID, importSettings, true, request, response);
    }

    @Hidden
    @RequestMapping(value = {"/upload/update/text"}, method = {RequestMethod.POST})
    public ResponseEntity<String> modifyTextImport(@PathVariable("repositoryID") final String repositoryID, @RequestBody ImportSettings importSettings, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return textUpload(repositoryID, importSettings, false, request, response);
    }

    private ResponseEntity<String> textUpload(final String repository, ImportSettings importSettings, boolean startImport, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Resolved before proxying, like the server import, so the access check runs on the
        // receiving node too.
        SemanticLocation location = this.dataManagement.getLocationFromHeaderOrThrow();
        SemanticRepository repo = getRepository(repository, location, request);
        return (ResponseEntity) this.proxyToRemoteSesame.proxyWithBodyToRemoteIfNeeded(importSettings, request, response, location, () -> {
            // Text imports need a MIME type that Rio can parse; there is no file-name fallback,
            // and an unknown or missing format raises an exception.
            RDFFormat fileFormat = Rio.getParserFormatForMIMEType(importSettings.getFormat()).orElseThrow(() -> new GraphDBWorkbenchException("Unsupported format: " + importSettings.getFormat()));
            if (startImport && StringUtils.isEmpty(importSettings.getBaseURI())) {
                // Each snippet import without a base URI gets a random one such as
                // "file:/snippet/generated/" followed by a fresh UUID, so two snippets never share
                // a default.
                importSettings.setBaseURI("file:/snippet/generated/" + UUID.randomUUID());
            }
            importSettings.setType("text");
            try {
                // The timestamp is set before the branch, so both import and update record it.
                importSettings.setURLTEXTLastModified();
                if (startImport) {
                    // The snippet text itself is the data handed to the executor, under the
                    // client-supplied name.
                    return this.stringTaskExecutor.submitTask(repo, location.isLocal(), importSettings.getData(), importSettings.getName(), fileFormat, importSettings);
                }
                this.stringTaskExecutor.getStatusService().save(repository, importSettings);
                return new ResponseEntity("Task updated.", HttpStatus.OK);
            } catch (Exception e) {
                this.logger.error(e.getMessage(), e);
                return new ResponseEntity("Could not update task; " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
            }
        });
    }


    @Hidden
    @RequestMapping(value = {"/upload"}, method = {RequestMethod.GET})
    public ResponseEntity<List<ImportSettings>> getUploadItems(@PathVariable("repositoryID") final String repositoryID, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The list comes from the upload executor's status service, ordered by the service's age
        // sort.
        return (ResponseEntity) this.proxyToRemoteSesame.proxyToRemoteIfNeeded(request, response, this.dataManagement.getLocationFromHeaderOrThrow(), () -> new ResponseEntity(this.fileUploadExecutor.getStatusService().getAllForRepositorySortedByAge(repositoryID), HttpStatus.OK));
    }

    @Hidden
    @RequestMapping(value = {"/upload/status"}, method = {RequestMethod.DELETE})
    public ResponseEntity<String> deleteUploadStatus(@PathVariable("repositoryID") final String repositoryID, @RequestBody final List<String> names, @RequestParam(value = "remove", required = false, defaultValue = "false") boolean remove, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The remove flag defaults to false, which resets statuses. With remove=true the entries
        // are deleted instead.
        return (ResponseEntity) this.proxyToRemoteSesame.proxyWithBodyToRemoteIfNeeded(names, request, response, this.dataManagement.getLocationFromHeaderOrThrow(), () -> this.removeOrResetStatus(this.fileUploadExecutor, repositoryID, names, remove));
    }

    @Operation(summary = "Import from data URL into the repository", hidden = true)
    @RequestMapping(value = {"/upload/url"}, method = {RequestMethod.POST})
    public ResponseEntity<String> importUrlUpload(@PathVariable("repositoryID") final String repositoryID, @RequestBody ImportSettings importSettings, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The settings body is passed to the proxy helper along with the callback.
        return (ResponseEntity) this.proxyToRemoteSesame.proxyWithBodyToRemoteIfNeeded(importSettings, request, response, this.dataManagement.getLocationFromHeaderOrThrow(), () -> urlUpload(repositoryID, importSettings, true, request));
    }

    @Hidden
    @RequestMapping(value = {"/upload/update/url"}, method = {RequestMethod.POST})
    public ResponseEntity<String> modifyUrlUpload(@PathVariable final String repositoryID, @RequestBody ImportSettings importSettings, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return (ResponseEntity) this.proxyToRemoteSesame.proxyWithBodyToRemoteIfNeeded(importSettings, request, response, this.dataManagement.getLocationFromHeaderOrThrow(), () -> urlUpload(repositoryID, importSettings, false, request));
    }

    // Shared by URL import and update. The URL is parsed first, so a malformed one returns 400
    // before any settings change or repository lookup.
    private ResponseEntity<String> urlUpload(final String repository, ImportSettings importSettings, boolean startImport, HttpServletRequest request) throws GraphDBWorkbenchException {
        URL validUrl;
        String url = importSettings.getData();
        try {
            validUrl = new URL(importSettings.getData());
        } catch (MalformedURLException e) {
            return new ResponseEntity("Not a valid url: " + url + " reason: " + e.getMessage(), HttpStatus.BAD_REQUEST);
        }
        RDFFormat fileFormat = getRdfFormat(url, importSettings.getFormat());
        importSettings.setType("url");
        try {
            importSettings.setURLTEXTLastModified();
            // The repository is resolved and access checked only when an import starts. Updates
            // just save the settings under the repository ID.
            if (startImport) {
                SemanticLocation location = this.dataManagement.getLocationFromHeaderOrThrow();
                SemanticRepository repo = getRepository(repository, location, request);
                // A URL import without a name is named after its URL, so its status entry has the
                // URL as its key.
                if (importSettings.getName() == null) {
                    importSettings.setName(importSettings.getData());
                }
                return this.urlTasksExecutor.submitTask(repo, location.isLocal(), validUrl, importSettings.getName(), fileFormat, importSettings);
            }
            this.urlTasksExecutor.getStatusService().save(repository, importSettings);
            return new ResponseEntity("Task updated.", HttpStatus.OK);
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            return new ResponseEntity("Could not update task; " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @Hidden
    @RequestMapping(value = {"/settings/default"}, method = {RequestMethod.GET})
    public ResponseEntity<ImportSettings> getDefaultSettings(@PathVariable(value = "repositoryID", required = false) String repositoryID) {
        // Returns a new ImportSettings each call, so clients get the constructor defaults and no
        // saved state.
        return new ResponseEntity(new ImportSettings(), HttpStatus.OK);
    }

    @Hidden
    @RequestMapping(value = {"/active"}, method = {RequestMethod.GET})
    public ResponseEntity<Long> getNumberOfActiveImports(@PathVariable("repositoryID") final String repository, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The count comes from the executor provider for this repository, not from any single
        // executor.
        return (ResponseEntity) this.proxyToRemoteSesame.proxyToRemoteIfNeeded(request, response, this.dataManagement.getLocationFromHeaderOrThrow(), () -> ResponseEntity.ok(this.executorProvider.getNumberOfTasks(repository)));
    }

    // Handles every name in the list in order. An IOException from one entry stops the loop after
    // the earlier names were already handled. An empty list changes nothing but still answers
    // "Cleared status."
    private ResponseEntity<String> removeOrResetStatus(ImportTasksExecutor tasksExecutor, String repository, List<String> statusNames, boolean remove) throws IOException {
        for (String statusName : statusNames) {
            if (remove) {
                tasksExecutor.removeEntry(repository, statusName);
                continue;
            }
            // Resets take the import directory, the same base that server-file names are relative
            // to.
            tasksExecutor.resetStatus(repository, statusName, getImportDirectory());
        }
        return new ResponseEntity("Cleared status.", HttpStatus.OK);
    }
}
