/*
 * Loads RDF data into a repository connection, giving each add call its own transaction that
 * begins with precomputed settings, adds any graph-replacement marker statements, loads the data,
 * then commits or rolls back. The constructor fixes those settings once: bulk SHACL validation
 * always, plus the parallel-import setting only when no graphs are replaced, serial import is not
 * forced, the repository ID is not "SYSTEM" and parallel mode is enabled. Local repositories get
 * an interruptable connection wrapper so interrupt() can stop running imports. After each commit
 * the change in statement count is kept for getNumberOfStatements(), and file imports record names
 * for messages and persistence.
 */
package com.zenvatra.forest.impex;

import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.load.BlindZipParserFactory;
import com.zenvatra.trree.ParallelImport;
import com.zenvatra.trree.parallel.InterruptableConnectionWrapper;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.io.ZipUtil;
import org.eclipse.rdf4j.common.transaction.TransactionSetting;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.impl.TreeModel;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.sail.shacl.ShaclSail;

public class ParallelAwareImporter implements Closeable {

    private ValueFactory vf = SimpleValueFactory.getInstance();
    private RepositoryConnection connection;
    /**
     * No-op by default so wrapInBeginCommit can call it unconditionally; the constructor replaces
     * it only when replace graphs are given.
     */
    private Adder extraOperationsAfterBegin = () -> {};

    private final TransactionSetting[] txSettings;

    private String userFilename;

    /**
     * Set rather than accumulated, so it holds the delta of the most recent committed add only.
     */
    private final AtomicLong numberOfStatements = new AtomicLong(0L);
    /**
     * Stays null unless a directory import yields an entry whose name differs from the
     * directory's; later calls keep the last value written.
     */
    private String persistFilename;

    private static final List<TransactionSetting> DEFAULT_TRANSACTION_SETTINGS =
            Arrays.asList(ShaclSail.TransactionSettings.ValidationApproach.Bulk);

    interface Adder {

        public void addData() throws Exception;
    }

    ParallelAwareImporter(SemanticRepository repository, ImportSettings importSettings) {
        ParserConfig parserConfig = importSettings.getParserConfig();
        connection = repository.getConnection();
        connection.setParserConfig(parserConfig);
        if (repository.isLocal()) {
            // interrupt() acts only when the connection is this wrapper type.
            connection = new InterruptableConnectionWrapper(connection);
        }

        List<String> replaceGraphs = importSettings.getReplaceGraphs();
        List<TransactionSetting> txSettings = new ArrayList<>(DEFAULT_TRANSACTION_SETTINGS);
        // Graph replacement and parallel import are exclusive: the parallel setting is added only
        // in the else branch.
        if (replaceGraphs != null && !replaceGraphs.isEmpty()) {
            // Marker statements telling the repository which graphs the import replaces
            TreeModel model = new TreeModel();
            for (String graph : replaceGraphs) {
                if ("default".equals(graph)) {
                    model.add(vf.createBNode(), vf.createIRI("http://www.zenvatra.com/replaceGraph"), SESAME.NIL);
                } else if (graph.endsWith("*")) {
                    model.add(vf.createBNode(), vf.createIRI("http://www.zenvatra.com/replaceGraphPrefix"),
                            vf.createIRI(graph.substring(0, graph.length() - 1)));
                } else {
                    model.add(vf.createBNode(), vf.createIRI("http://www.zenvatra.com/replaceGraph"), vf.createIRI(graph));
                }
            }

            // The same model is added inside every transaction, so each add call resends the
            // markers.
            extraOperationsAfterBegin = () -> this.connection.add(model);
        } else if (!importSettings.isForceSerial() && !"SYSTEM".equals(repository.getRepositoryID()) && ParallelImport.IS_PARALLEL_MODE_ENABLED) {
            txSettings.add(ParallelImport.INSTANCE);
        }
        this.txSettings = txSettings.toArray(new TransactionSetting[0]);
    }

    public void interrupt() {
        if (connection instanceof InterruptableConnectionWrapper) {
            ((InterruptableConnectionWrapper)connection).interruptAllImports();
        }
    }

    public void add(InputStream in, String baseURI, RDFFormat dataFormat, Resource... contexts) throws Exception {
        wrapInBeginCommit(() -> connection.add(in, baseURI, dataFormat, contexts));
    }

    public void add(Reader reader, String baseURI, RDFFormat dataFormat, Resource... contexts) throws Exception {
        wrapInBeginCommit(() -> connection.add(reader, baseURI, dataFormat, contexts));
    }

    public void add(URL url, String baseURI, RDFFormat dataFormat, Resource... contexts) throws Exception {
        wrapInBeginCommit(() -> connection.add(url, baseURI, dataFormat, contexts));
    }

    public void add(File file, String baseURI, RDFFormat dataFormat, Resource... contexts) throws Exception {
        wrapInBeginCommit(() -> {
            Map<Path, RDFFormat> filesToImport = Collections.singletonMap(file.toPath(), dataFormat);
            // A directory is replaced by the format-keyed listing from ImportFileLister; a plain
            // file keeps its single entry with the caller's format.
            if(file.isDirectory()) {
                filesToImport = ImportFileLister.listRDFFiles(file.toPath(), false);
            }
            for (Map.Entry<Path, RDFFormat> e : filesToImport.entrySet()) {
                File fileToImport = e.getKey().toFile();
                setUserFilename(fileToImport.getName());
                // For directory "data" with entry "a.ttl" this yields "data/a.ttl"; a single file
                // has the same name and leaves the field unchanged.
                if (!file.getName().equals(fileToImport.getName())) {
                    persistFilename = file.getName() + "/" + fileToImport.getName();
                }

                RDFFormat rdfFormat = e.getValue();
                // The ZIP signature is checked on a separate stream, closed before connection.add
                // opens the file again.
                if (BlindZipParserFactory.BLIND_ZIP_RDF_FORMAT.equals(rdfFormat)) {
                    try (InputStream fis = new BufferedInputStream(new FileInputStream(fileToImport))) {
                        if(!ZipUtil.isZipStream(fis)) {
                            throw new RDFParseException("File is not in ZIP format: " + userFilename);
                        }
                    }
                }

                try {
                    connection.add(fileToImport, baseURI, rdfFormat, contexts);
                } catch (NullPointerException npe) {
                    throw new RDFParseException("Invalid file format");
                }
            }
        });
    }

    public void setUserFilename(String userFilename) {
        this.userFilename = userFilename;
    }

    @Override
    public void close() {
        connection.close();
    }

    private void wrapInBeginCommit(Adder adder) throws Exception {
        connection.begin(txSettings);
        // Size is read after begin and before any data, so e.g. 100 before and 250 after commit
        // stores 150.
        long statementsBeforeUpdate = connection.size();
        try {
            extraOperationsAfterBegin.addData();
            adder.addData();
            connection.commit();
            numberOfStatements.set(connection.size() - statementsBeforeUpdate);
        } catch (Exception | Error e) {
            connection.rollback();
            throw e;
        }
    }

    public long getNumberOfStatements() {
        return numberOfStatements.get();
    }

    public String getPersistFilename() {
        return persistFilename;
    }
}
