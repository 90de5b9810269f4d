/*
 * Builds and checks repository configurations and JDBC settings. A repository config is made by
 * filling {%name|default%} tokens in a Turtle template from the classpath (render), then parsing
 * the result into an RDF4J RepositoryConfig and validating it. The parameter descriptions for each
 * template type are loaded once by the constructor and served from cachedParameters. Other methods
 * read repository sizes, run SHACL validation of a data repository against shapes taken from
 * another repository or from text, and write, read and test Ontop JDBC properties files.
 * storeOntopProperties and readOntopProperties share one file layout, so a change to one must be
 * matched in the other.
 */
package com.zenvatra.forest.repositories;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.zenvatra.config.RepositoryTemplateParameters;
import com.zenvatra.forest.core.error.GraphDBWorkbenchException;
import com.zenvatra.forest.core.graphdb.RepositorySizeInfo;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.semantic.repository.RepositorySysInfoOptions;
import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.forest.repositories.ontop.JDBCPropertiesFileBean;
import com.zenvatra.forest.repositories.ontop.JdbcDriver;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.ontop.GraphDBJDBCDriverUtil;
import com.zenvatra.trree.OwlimSchemaRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Configurations;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.base.RepositoryWrapper;
import org.eclipse.rdf4j.repository.config.ConfigTemplate;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.config.RepositoryConfigSchema;
import org.eclipse.rdf4j.repository.http.HTTPRepository;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.repository.sail.SailRepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.StatementCollector;
import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.helpers.SailWrapper;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.eclipse.rdf4j.sail.shacl.ShaclValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GraphDBRepositoriesService {

    private static final Logger logger = LoggerFactory.getLogger(GraphDBRepositoriesService.class);

    /**
     * Matches one template token: "{%" then one or more printable characters other than '}' then
     * "%}". For example "{%Repository ID|myrepo%}" is a single match whose inside is split on '|'
     * into a name and a default value.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{%[\\p{Print}&&[^\\}]]+%\\}");

    public static final String SHACL_SUFFIX = "-shacl";
    public static final String GRAPHDB_REPO_TYPE = "graphdb";
    public static final String FEDX_REPO_TYPE = "fedx";
    public static final String ONTOP_REPO_TYPE = "ontop";
    public static final String JDBC_HOSTNAME = "hostName";
    public static final String JDBC_PORT = "port";
    public static final String JDBC_DATABASE_NAME = "databaseName";

    private static final String ONTOP_PROPERTIES_PREFIX = "jdbc.";
    private static final String ONTOP_URL_PROPERTY = ONTOP_PROPERTIES_PREFIX + "url";
    private static final String ONTOP_DRIVER_PROPERTY = ONTOP_PROPERTIES_PREFIX + "driver";
    private static final String ONTOP_USER_PROPERTY = ONTOP_PROPERTIES_PREFIX + "user";
    private static final String ONTOP_PASS_PROPERTY = ONTOP_PROPERTIES_PREFIX + "password";
    private static final String ONTOP_PROPERTIES_SEPARATOR = "=";

    /**
     * Maps a repository type key ("ontop", "fedx", "graphdb") to that template's parameters, keyed
     * by parameter name. It is filled only in the constructor and never changed afterwards, so
     * reads need no locking.
     */
    private final Map<String, Map<String, OwlimParameter>> cachedParameters = new HashMap<>(4);

    /**
     * Any missing or unparsable template makes construction throw, so the service cannot start
     * with a partial cache.
     */
    public GraphDBRepositoriesService() throws Exception {
        cachedParameters.put(ONTOP_REPO_TYPE, loadParametersForType(ONTOP_REPO_TYPE));
        cachedParameters.put(FEDX_REPO_TYPE, loadParametersForType(FEDX_REPO_TYPE));
        // The "graphdb" key is loaded from "graphdb-shacl.ttl" rather than "graphdb.ttl". The
        // SHACL template's parameter set is therefore what callers see for graphdb repositories.
        cachedParameters.put(GRAPHDB_REPO_TYPE, loadParametersForType(GRAPHDB_REPO_TYPE + SHACL_SUFFIX));
    }

    /**
     * Returns the cached parameters for a type, or an empty immutable map for an unknown type or
     * null. Callers get the shared cached map itself, so they must not modify it.
     */
    public Map<String,OwlimParameter> getParametersForType(String type){
        Map<String, OwlimParameter> cachedParameters = this.cachedParameters.get(type);
        return cachedParameters != null ? cachedParameters : Collections.EMPTY_MAP;
    }


    /**
     * Turns a bean into template parameters and renders the template named by its type. A type
     * other than the three known keys is rejected with IllegalArgumentException, and a null type
     * throws NullPointerException from the string switch.
     */
    public RepositoryConfig getRepositoryConfig(RepositoryConfigBean repoConfigBean) throws RepositoryConfigException {
        String repositoryType = repoConfigBean.getType();

        Map<String, String> params = repoConfigBean.toConfigParameters();
        switch (repositoryType) {
            case GRAPHDB_REPO_TYPE:
            case ONTOP_REPO_TYPE:
            case FEDX_REPO_TYPE:
                return getConfigForRepositoryType(params, repositoryType);
            default:
                throw new IllegalArgumentException("Invalid repository type specified!");
        }
    }

    /**
     * Picks the template "<type>.ttl", or "<type>-shacl.ttl" when the parameter labelled for
     * "isShacl" equals "true" in any letter case. It then fills that template's tokens from
     * setParameters. For example, type "graphdb" with isShacl "TRUE" reads "graphdb-shacl.ttl".
     */
    public String getTurtleRepositoryConfiguration(Map<String, String> setParameters, String repoType){
        boolean isShacl = false;
        if("true".equalsIgnoreCase(setParameters.get(RepositoryTemplateParameters.getLabel("isShacl")))) {
            isShacl = true;
        }

        String template;
        try {
            // Guava's getResource throws IllegalArgumentException for a missing resource before
            // the read is attempted. Only a failure while reading reaches the catch below.
            template = Resources.toString(Resources.getResource(repoType + (isShacl ? SHACL_SUFFIX : "") + ".ttl"), Charsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't find the template for the specified repository type!", e);
        }
        return render(template, setParameters);
    }

    /**
     * Replaces every token in the template with a value taken from valueMap, keyed by the token's
     * name. The rest of the text is copied unchanged through appendReplacement and appendTail.
     */
    public String render(String templateWithParameters, Map<String, String> valueMap) {
        StringBuffer result = new StringBuffer(templateWithParameters.length());


        Matcher matcher = TOKEN_PATTERN.matcher(templateWithParameters);
        while (matcher.find()) {
            String group = matcher.group();

            // Strips the two-character "{%" and "%}" delimiters, then splits the inside into name
            // and optional default. For example "{%ruleset|rdfsplus%}" gives ["ruleset",
            // "rdfsplus"].
            String[] tokensArray = group.substring(2, group.length() - 2).split("\\|");

            String var = tokensArray[0].trim();

            String value = valueMap.get(var);

            // The default is used when the supplied value is null or empty, a default exists, and
            // the token is not "Repository description". For that token an empty value stays empty
            // and is not replaced by the default.
            if (StringUtils.isEmpty(value) && !"Repository description".equals(var) && tokensArray.length > 1) {

                String convertedDefaultValue = convertMultiValueParam(var, tokensArray[1].trim());

                // quoteReplacement stops '$' and '\' in the value from being read as group
                // references by appendReplacement.
                matcher.appendReplacement(result, Matcher.quoteReplacement(convertedDefaultValue));
            } else if (value != null) {
                // A supplied empty value is inserted as-is when the token has no default.
                matcher.appendReplacement(result, Matcher.quoteReplacement(value));
            } else {
                // Reached only when the value is null and no default applies, including a null
                // "Repository description". One missing parameter stops the whole render.
                throw new IllegalStateException("Missing parameter " + var);
            }
        }
        matcher.appendTail(result);
        // Drops a double quote directly before '[' or directly after ']', so a quoted list in the
        // template becomes a bare bracketed list. For example "\"[a, b]\"" becomes "[a, b]".
        return result.toString()
                .replaceAll("\"\\[", "[")
                .replaceAll("]\"", "]");
    }

    /**
     * Due to performance reasons this method doesn't calculate the size (counts the triples)
     * if there is no value stored in the index and therefore returns an empty size info.
     * The sizes of an HTTPRepository are taken from getSysInfoMapRemotely.
     *
     * @param semanticLocation semantic location
     * @param repositoryID     repository ID
     * @return RepositorySizeInfo
     */
    public RepositorySizeInfo getRepositorySizeInfo(SemanticLocation semanticLocation, String repositoryID) {

        // Looks the repository up by ID and unwraps one RepositoryWrapper layer only. Deeper
        // wrapping is not looked through.
        SemanticRepository semanticRepository = semanticLocation.getRepository(repositoryID);

        Repository repository = semanticRepository.getRepository();

        if (repository instanceof RepositoryWrapper) {
            repository = ((RepositoryWrapper) repository).getDelegate();
        }

        // For a remote repository the counts come from its stored system info. Nothing is counted
        // here.
        if (repository instanceof HTTPRepository) {
            Map<IRI, Literal> remoteRepoSysInfoMap = semanticRepository.getSysInfoMapRemotely();
            Literal allStatements = remoteRepoSysInfoMap.get(RepositorySysInfoOptions.NUMBER_OF_TRIPLES);
            Literal explicitStatements = remoteRepoSysInfoMap.get(RepositorySysInfoOptions.NUMBER_OF_EXPLICIT_TRIPLES);
            if (allStatements != null && explicitStatements != null) {
                long total = allStatements.longValue();
                long explicit = explicitStatements.longValue();
                // The middle argument is total minus explicit. For example 100 total and 60
                // explicit statements give 40.
                return new RepositorySizeInfo(total, total - explicit, explicit);
            }
            // There is no calculated size in the index, don't calculate to avoid performance issues
            return new RepositorySizeInfo();
        } else {
            OwlimSchemaRepository schemaRepository;

            // A local store is reached either directly or through a SailRepository. If neither
            // path ends at an OwlimSchemaRepository, an empty size info is returned after logging.
            if (repository instanceof OwlimSchemaRepository) {
                schemaRepository = (OwlimSchemaRepository) repository;
            } else if (repository instanceof SailRepository) {

                Sail sail = ((SailRepository) repository).getSail();

                // Peels off every SailWrapper layer so that the base sail underneath can be
                // checked.
                while (sail instanceof SailWrapper) {
                    sail = ((SailWrapper) sail).getBaseSail();
                }

                if (sail instanceof OwlimSchemaRepository) {
                    schemaRepository = (OwlimSchemaRepository) sail;
                } else {
                    logger.error("Couldn't get size from sail repository. " + sail.getClass());
                    return new RepositorySizeInfo();
                }
            } else {
                logger.error("Couldn't get sail repository. " + repository.getClass());
                return new RepositorySizeInfo();
            }

            // The inner repository of the schema repository supplies the stored sizes. If it is
            // null the result is empty.
            if (schemaRepository.getRepository() != null) {
                return new RepositorySizeInfo(schemaRepository.getRepository());
            }
            logger.error("Couldn't get size from repository. " + repository.getClass());
            return new RepositorySizeInfo();
        }
    }

    /**
     * Validates the data repository's sail against the shapes held in another repository's sail
     * and returns the validation report as an RDF model. Both repositories must be local, because
     * getSailForValidation rejects HTTP repositories.
     */
    public Model validateRepository(SemanticLocation semanticLocation, String dataRepositoryID, String shapesRepositoryID) {
        Sail shapesSail = getSailForValidation(semanticLocation, shapesRepositoryID);
        Sail dataSail = getSailForValidation(semanticLocation, dataRepositoryID);

        ShaclValidator validator = ShaclValidator.builder().build();

        return validator.validate(dataSail, shapesSail).asModel();
    }

    /**
     * Loads shapes from text in the given RDF format into a temporary in-memory store, then
     * validates the data repository's sail against it. The temporary store is shut down in the
     * finally block, after the report has already been converted into a model.
     */
    public Model validateRepository(SemanticLocation semanticLocation, String dataRepositoryID, String shapes,
                                    RDFFormat rdfFormat) {
        Sail dataSail = getSailForValidation(semanticLocation, dataRepositoryID);

        SailRepository shapesRepo = new SailRepository(new MemoryStore());

        try {
            try (SailRepositoryConnection connection = shapesRepo.getConnection()) {
                // IsolationLevels.NONE is enough here because only this method can reach this
                // fresh store.
                connection.begin(IsolationLevels.NONE);
                // The empty base IRI means relative IRIs in the shapes resolve against nothing. A
                // parse error in the shapes propagates to the caller.
                connection.add(new StringReader(shapes), "", rdfFormat);
                connection.commit();
            } catch (IOException e) {
                throw new IllegalStateException("This should never happen because we are using a StringReader", e);
            }

            ShaclValidator validator = ShaclValidator.builder().build();

            return validator.validate(dataSail, shapesRepo.getSail()).asModel();
        } finally {
            shapesRepo.shutDown();
        }
    }

    /**
     * The parameter's value is taken as the path of a properties file. The "jdbc." prefixes are
     * stripped so that "jdbc.url" is looked up as "url". A URL is required before a real
     * connection to the database is tried.
     */
    public void validateOntopConnectionProperties(OwlimParameter ontopProperties) throws SQLException {
        final Properties properties = getOntopConnectionProperties(ontopProperties.getValueString());
        if (!properties.containsKey("url")) {
            throw new GraphDBWorkbenchException("Missing URL property");
        }
        attemptConnectToDatabase(properties);
    }

    /**
     * Rejects additional property text that either repeats a key already in defaultProperties or
     * adds a new key with no value. Null text is accepted with no check.
     */
    public void validateAdditionalProperties(Properties defaultProperties, String additionalPropertiesString) throws IOException {
        if (additionalPropertiesString == null)
            return;

        Properties additionalPropsToValidate = new Properties();

        // Properties.load applies its own parsing here: backslash escapes are resolved, and both
        // '=' and ':' act as separators.
        additionalPropsToValidate.load(new StringReader(additionalPropertiesString));

        boolean isWrongFormatted = false;

        for (Map.Entry<Object, Object> entry : additionalPropsToValidate.entrySet()) {
            final String key = entry.getKey().toString();
            final String value = entry.getValue().toString();

            // a new property with a non-empty value is valid, so remove it
            if (!defaultProperties.containsKey(key)) {
                if (!value.isEmpty()) {
                    additionalPropsToValidate.remove(key);
                } else {
                    //if the property hasn't value then it's wrongly formatted
                    isWrongFormatted = true;
                }
            }
        }

        // Whatever keys remain are the invalid ones. One key and several keys get differently
        // worded messages, and a single format error makes the whole message about formatting,
        // even when duplicates are present too.
        int invalidPropertiesCount = additionalPropsToValidate.size();

        if (invalidPropertiesCount == 1) {
            throw new GraphDBWorkbenchException(
                    "Property '" +
                            additionalPropsToValidate.keySet().iterator().next().toString() +
                            (isWrongFormatted ? "' isn't properly formatted." : "' already exists in the JDBC properties file.")
            );
        } else if (invalidPropertiesCount > 1) {
            throw new GraphDBWorkbenchException(
                    "Properties '" +
                            String.join(", ", additionalPropsToValidate.keySet().stream().map(Object::toString).collect(Collectors.toSet())) +
                            (isWrongFormatted ? "' aren't properly formatted." : "' already exist in the JDBC properties file.")
            );
        }
    }

    /**
     * Writes the url, driver, user and password under their "jdbc." keys, then appends the raw
     * additional text. All four bean values must be non-null, because Properties.setProperty
     * rejects null.
     */
    public UploadFileResult storeOntopProperties(File destFile, JDBCPropertiesFileBean bean, boolean isGenericDriver) throws IOException {
        final Properties defaultProperties = new Properties();
        defaultProperties.setProperty(ONTOP_URL_PROPERTY, bean.getUrl());
        defaultProperties.setProperty(ONTOP_DRIVER_PROPERTY, bean.getDriverClass());
        defaultProperties.setProperty(ONTOP_USER_PROPERTY, bean.getUserName());
        defaultProperties.setProperty(ONTOP_PASS_PROPERTY, bean.getPassword());

        //add in comment hostName, port and databaseName of non-generic drivers
        String comments = null;
        String lineSeparator = System.lineSeparator();

        if (!isGenericDriver) {
            // Properties.store writes each line of this comment with a leading '#'. The host name,
            // port and database name therefore appear as "#hostName=..." lines, which
            // readOntopProperties looks for.
            comments = createPropertiesFileComment(bean, lineSeparator);
        }

        // Validation happens before the file is opened. Invalid input throws without truncating an
        // existing file.
        validateAdditionalProperties(defaultProperties, bean.getAdditionalProperties());

        try (OutputStream outputStream = new FileOutputStream(destFile)) {
            // store escapes special characters in the values, for example ':' becomes "\:", and
            // also writes a timestamp comment line.
            defaultProperties.store(outputStream, comments);

            String additionalProperties = bean.getAdditionalProperties();
            if (additionalProperties != null) {
                // The additional text is written verbatim after the marker line, without escaping,
                // and getBytes uses the platform default charset.
                outputStream.write(
                        (lineSeparator +
                                "### ADDITIONAL PROPERTIES ###" +
                                lineSeparator +
                                additionalProperties).getBytes()
                );
            }

            return new UploadFileResult(true, "", destFile.getAbsolutePath());
        }

    }

    /***
     * Read the url, driver class, user name, password and additional properties from the properties file
     * @param propertiesFile
     * @return JDBCPropertiesFileBean
     * @throws IOException
     */
    public JDBCPropertiesFileBean readOntopProperties(File propertiesFile) throws IOException {
        // Reads the file back line by line rather than through Properties.load. This keeps the
        // commented host, port and database lines and gathers the unknown keys into one text
        // block.
        JDBCPropertiesFileBean bean = new JDBCPropertiesFileBean();
        StringBuilder sb = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(propertiesFile))) {
            String line;

            int lineNumber = 0;

            while ((line = br.readLine()) != null) {
                ++lineNumber;
                line = line.trim();
                // The host name, port and database name that storeOntopProperties writes as
                // comments are read without their '#'.
                if (line.matches("#(" + JDBC_HOSTNAME + "|" + JDBC_PORT + "|" + JDBC_DATABASE_NAME + ")=.*")) {
                    line = line.substring(1);
                }
                // The "### ADDITIONAL PROPERTIES ###" marker and the other header comments written
                // by storeOntopProperties start with '#' and are skipped here.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int index = line.indexOf(ONTOP_PROPERTIES_SEPARATOR);
                // Lines with no '=' at all, or starting with '=', have an empty key and are
                // skipped.
                if (index < 1) {
                    logger.debug("Skipping non key=value line at line {}", lineNumber);
                    continue;
                }
                final String key = line.substring(0, index).trim();
                final String value = line.substring(index + 1).trim();

                switch (key) {
                    case JDBC_HOSTNAME:
                        bean.setHostName(value);
                        break;
                    case JDBC_PORT:
                        bean.setPort(value);
                        break;
                    case JDBC_DATABASE_NAME:
                        bean.setDatabaseName(value);
                        break;
                    case ONTOP_URL_PROPERTY:
                        // Undoes the escaping Properties.store puts into the values. For example
                        // "jdbc\:x" becomes "jdbc:x".
                        bean.setUrl(unescapePropertyValue(value));
                        break;
                    case ONTOP_USER_PROPERTY:
                        bean.setUserName(unescapePropertyValue(value));
                        break;
                    case ONTOP_PASS_PROPERTY:
                        bean.setPassword(unescapePropertyValue(value));
                        break;
                    case ONTOP_DRIVER_PROPERTY:
                        // The driver class is kept exactly as read, without unescaping.
                        bean.setDriverClass(value);
                        break;
                    default:
                        // Only keys made of word characters, dots and hyphens are kept. Their
                        // values are kept as written, matching the verbatim way
                        // storeOntopProperties appends additional text, so the text round-trips.
                        if (key.matches("[\\w.\\-]+")) {
                            sb.append(key).append(ONTOP_PROPERTIES_SEPARATOR).append(value).append(System.lineSeparator());
                        }
                        break;
                }
            }
        }

        // An empty string is stored when no extra properties were found.
        bean.setAdditionalProperties(sb.toString());

        return bean;
    }

    /**
     * Resolves Properties escapes in one value by loading "value=<value>" and reading it back. For
     * example "a\=b" comes back as "a=b".
     */
    private static String unescapePropertyValue(String value) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader("value" + ONTOP_PROPERTIES_SEPARATOR + value));
        return properties.getProperty("value");
    }

    /**
     * Reads the bundled driver list from JSON. Each driver that names a class is then marked with
     * whether that class can be loaded. A driver with no class keeps its classAvailable value as
     * deserialized.
     */
    public List<JdbcDriver> readDriversData(){
        try {
            final List<JdbcDriver> jdbcDrivers = new ObjectMapper()
                    .readValue(GraphDBRepositoriesService.class.getResource("/supported-drivers-data.json"), new TypeReference<List<JdbcDriver>>(){});

            jdbcDrivers.forEach(d -> {
                if (!StringUtils.isEmpty(d.getDriverClass())) {
                    d.setClassAvailable(this.isClassAvailable(d.getDriverClass()));
                }
            });

            return jdbcDrivers;
        } catch (IOException e) {
            throw new GraphDBWorkbenchException("Could not get default drivers data", e);
        }
    }

    /**
     * Unwraps one RepositoryWrapper and returns the Sail to validate. An OwlimSchemaRepository is
     * used directly as the Sail, and a SailRepository gives its sail without removing SailWrapper
     * layers. HTTP and any other repository types are refused with IllegalArgumentException.
     */
    private static Sail getSailForValidation(SemanticLocation semanticLocation, String repositoryID) {
        SemanticRepository semanticRepository = semanticLocation.getRepository(repositoryID);
        Repository repository = semanticRepository.getRepository();
        if (repository instanceof RepositoryWrapper) {
            repository = ((RepositoryWrapper) repository).getDelegate();
        }

        Sail target;

        if (repository instanceof HTTPRepository) {
            throw new IllegalArgumentException("SHACL validation does not support HTTPRepository");
        } else if (repository instanceof OwlimSchemaRepository) {
            target = (OwlimSchemaRepository) repository;
        } else if (repository instanceof SailRepository) {
            target = ((SailRepository) repository).getSail();
        } else {
            throw new IllegalArgumentException("SHACL validation does not support " + repository.getClass());
        }
        return target;
    }

    /**
     * Parses the Turtle template "<type>.ttl" as an RDF4J ConfigTemplate and indexes its
     * parameters by name. Collectors.toMap throws IllegalStateException if two parameters share a
     * name.
     */
    private Map<String, OwlimParameter> loadParametersForType(String type) throws Exception {
        String templateContent = Resources.toString(Resources.getResource(type + ".ttl"), Charsets.UTF_8);
        ConfigTemplate configTemplate = new ConfigTemplate(templateContent);
        return OwlimParameter.loadFromConfigTemplate(configTemplate).stream().collect(Collectors.toMap(OwlimParameter::getName, Function.identity()));
    }

    /**
     * Turns a comma-separated default into a Turtle RDF list of string literals, but only for
     * parameters of type RDF_LIST_LITERAL. For example "a, b,c" splits on runs of commas and
     * spaces into ("a" "b" "c"). Other values, or a single item with no comma, are returned
     * unchanged.
     */
    private String convertMultiValueParam(String var, String value) {
        RepositoryTemplateParameters.ValueType valueType = RepositoryTemplateParameters.getValueType(RepositoryTemplateParameters.getName(var));
        if (valueType == RepositoryTemplateParameters.ValueType.RDF_LIST_LITERAL && value.contains(",")) {
            return "(\"" + String.join("\" \"", value.split("[,\\s]+")) + "\")";
        }
        return value;
    }

    private RepositoryConfig getConfigForRepositoryType(Map<String, String> setParameters, String repoType) throws RepositoryConfigException {
        String ttl = getTurtleRepositoryConfiguration(setParameters, repoType);
        return createConfig(ttl);
    }

    /**
     * Parses the rendered Turtle into a model and finds the subject typed as a repository, under
     * either the CONFIG vocabulary or the older schema IRI. It then builds and validates the
     * RepositoryConfig, and an invalid config throws RepositoryConfigException.
     */
    private RepositoryConfig createConfig(String ttl) throws RepositoryConfigException {
        LinkedHashModel model = new LinkedHashModel();
        RDFParser rdfParser = Rio.createParser(RDFFormat.TURTLE, SimpleValueFactory.getInstance());
        rdfParser.setRDFHandler(new StatementCollector(model));
        try {
            // The fixed base IRI lets relative IRIs in the template resolve.
            rdfParser.parse(new StringReader(ttl), "tag:rdf4j.org,2023:config/");
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read the turtle content!", e);
        } catch (RDFParseException e) {
            throw new IllegalStateException("Invalid turtle generated!", e);
        } catch (RDFHandlerException e) {
            throw new IllegalStateException("Couldn't collect the statements from the tutle file", e);
        }
        Resource repositoryNode = Configurations.getSubjectByType(model, CONFIG.Rep.Repository, RepositoryConfigSchema.REPOSITORY)
                .orElse(null);
        if (repositoryNode == null) {
            throw new IllegalStateException("Invalid configuration graph!");
        }
        RepositoryConfig repoConfig = RepositoryConfig.create(model, repositoryNode);
        repoConfig.validate();
        return repoConfig;
    }

    /**
     * Loads the file and copies each entry with every "jdbc." substring removed from its key. The
     * file's values stay as loaded.
     */
    private Properties getOntopConnectionProperties(String propertiesPath) {
        final Properties defaultProperties = new Properties();
        final Properties updatedProperties = new Properties();
        try (FileInputStream inputStream = new FileInputStream(propertiesPath)) {
            defaultProperties.load(inputStream);
            defaultProperties.forEach((k,v) -> updatedProperties.put(k.toString().replace(ONTOP_PROPERTIES_PREFIX, ""),v));
            return updatedProperties;
        } catch (IOException e) {
            throw new GraphDBWorkbenchException("Unable to access Ontop Properties file: ", e);
        }
    }

    private void attemptConnectToDatabase(Properties properties) throws SQLException {
        // DriverManager's login timeout applies to the whole process. The 10-second limit is reset
        // to 0 (no limit) in the finally block, even when the connection fails.
        DriverManager.setLoginTimeout(10);
        final String driverClass = properties.getProperty("driver");
        final String url = properties.getProperty("url");
        final Optional<String> user = Optional.ofNullable(properties.getProperty("user"));
        final Optional<String> password = Optional.ofNullable(properties.getProperty("password"));

        try {
            // Empty Optionals are passed for a missing user or password. A failed connection
            // throws SQLException to the caller, and a successful one is closed at once.
            final Connection connection = GraphDBJDBCDriverUtil.createConnection(driverClass, url, user, password);
            if (connection != null) connection.close();
        } finally {
            DriverManager.setLoginTimeout(0);
        }

    }

    /**
     * Produces the header text: a note followed by hostName, port and databaseName as key=value
     * lines. A null bean value appears as the text "null".
     */
    private String createPropertiesFileComment(JDBCPropertiesFileBean bean, String lineSeparator) {
        StringBuilder sb = new StringBuilder("The following commented properties are used when editing this config file in the Workbench");

        sb.append(lineSeparator)
                .append(JDBC_HOSTNAME)
                .append(ONTOP_PROPERTIES_SEPARATOR)
                .append(bean.getHostName())
                .append(lineSeparator)
                .append(JDBC_PORT)
                .append(ONTOP_PROPERTIES_SEPARATOR)
                .append(bean.getPort())
                .append(lineSeparator)
                .append(JDBC_DATABASE_NAME)
                .append(ONTOP_PROPERTIES_SEPARATOR)
                .append(bean.getDatabaseName());

        return sb.toString();
    }

    /**
     * Checks whether a driver class can be found without initializing it. The jars in the
     * configured JDBC directory are used when there are any, otherwise this class's own loader is
     * used. The directory is the distribution directory resolved with "graphdb.ontop.jdbc.path",
     * which defaults to "lib/jdbc".
     */
    boolean isClassAvailable(String driverClass) {
        try {
            Path distPath = Paths.get(Config.getDistDirectory());
            Path lib = distPath.resolve(Config.getProperty("graphdb.ontop.jdbc.path", "lib/jdbc"));
            try (Stream<URL> stream = GraphDBJDBCDriverUtil.listJars(lib)) {
                URL[] urls = stream.toArray(URL[]::new);
                if (urls.length != 0) {
                    // The temporary loader delegates to its parent first, so classes already on
                    // the application class path are also found. The loader is closed after each
                    // check.
                    try (URLClassLoader classLoader = new URLClassLoader(urls)) {
                        Class.forName(driverClass, false, classLoader);
                    }
                } else {
                    try {
                        Class.forName(driverClass, false, this.getClass().getClassLoader());
                    } catch (ClassNotFoundException secondException) {
                        return false;
                    }
                }
            }
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (IOException e) {
            // Failing to list the jar directory or to close the loader is reported as a
            // drivers-data error, not as false.
            throw new GraphDBWorkbenchException("Could not get default drivers data", e);
        }
    }
}
