package com.zenvatra.forest.impex;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.helpers.BasicParserSettings;

/**
 * What to import and how, with the state of its last import. The JSON body of the import calls
 * and an item of their lists; a new instance holds the default settings.
 */
public class ImportSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { NONE, PENDING, IMPORTING, INTERRUPTING, DONE, ERROR }

    /**
     * The parser's settings, as RDF4J's {@link BasicParserSettings} name them.
     */
    public static class ParserSettings implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean preserveBNodeIds;
        public boolean failOnUnknownDataTypes;
        public boolean verifyDataTypeValues;
        public boolean normalizeDataTypeValues;
        public boolean failOnUnknownLanguageTags;
        public boolean verifyLanguageTags = true;
        public boolean normalizeLanguageTags;
    }

    private String name;
    /**
     * file, directory, text or url.
     */
    private String type;
    /**
     * The MIME type of the data; when empty, the format follows from the name.
     */
    private String format;
    /**
     * The text of a text import, the URL of a URL import, the stored file of an uploaded file.
     */
    private String data;
    private String baseURI;
    /**
     * The graph the data goes into; none keeps the graphs the data names.
     */
    private String context;
    private List<String> replaceGraphs = new ArrayList<>();
    private boolean forceSerial;
    private ParserSettings parserSettings = new ParserSettings();
    private Status status = Status.NONE;
    private String message = "";
    /**
     * The change in the number of statements of the last import.
     */
    private Long addedRemovedStatements;
    private long fileSize;
    private long lastModified;

    /**
     * @return a copy of these settings under another name
     */
    public ImportSettings forName(String name) {
        ImportSettings copy = SerializationUtils.clone(this);
        copy.setName(name);
        return copy;
    }

    @JsonIgnore
    public ParserConfig getParserConfig() {
        ParserConfig config = new ParserConfig();
        config.set(BasicParserSettings.PRESERVE_BNODE_IDS, parserSettings.preserveBNodeIds);
        config.set(BasicParserSettings.FAIL_ON_UNKNOWN_DATATYPES, parserSettings.failOnUnknownDataTypes);
        config.set(BasicParserSettings.VERIFY_DATATYPE_VALUES, parserSettings.verifyDataTypeValues);
        config.set(BasicParserSettings.NORMALIZE_DATATYPE_VALUES, parserSettings.normalizeDataTypeValues);
        config.set(BasicParserSettings.FAIL_ON_UNKNOWN_LANGUAGES, parserSettings.failOnUnknownLanguageTags);
        config.set(BasicParserSettings.VERIFY_LANGUAGE_TAGS, parserSettings.verifyLanguageTags);
        config.set(BasicParserSettings.NORMALIZE_LANGUAGE_TAGS, parserSettings.normalizeLanguageTags);
        return config;
    }

    @JsonIgnore
    public IRI getContextURI() {
        return context == null || context.isEmpty() ? null : SimpleValueFactory.getInstance().createIRI(context);
    }

    public void setFileSize(File file) {
        fileSize = file.length();
    }

    public void setFileLastModified(File file) {
        lastModified = file.lastModified();
    }

    /**
     * Texts and URLs count as modified when they are saved.
     */
    public void setURLTEXTLastModified() {
        lastModified = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public List<String> getReplaceGraphs() {
        return replaceGraphs;
    }

    public void setReplaceGraphs(List<String> replaceGraphs) {
        this.replaceGraphs = replaceGraphs;
    }

    public boolean isForceSerial() {
        return forceSerial;
    }

    public void setForceSerial(boolean forceSerial) {
        this.forceSerial = forceSerial;
    }

    public ParserSettings getParserSettings() {
        return parserSettings;
    }

    public void setParserSettings(ParserSettings parserSettings) {
        this.parserSettings = parserSettings;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getAddedRemovedStatements() {
        return addedRemovedStatements;
    }

    public void setAddedRemovedStatements(Long addedRemovedStatements) {
        this.addedRemovedStatements = addedRemovedStatements;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
