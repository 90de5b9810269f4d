package com.zenvatra.forest.impex;

import com.zenvatra.load.GraphdbRDFHandlerBase;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.util.RDFInserter;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RDFHandler that adds RDF data to a repository.
 * In addition
 * the RDFHandler will split long data in chunks and commit all chunks.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class ChunkCommitter extends GraphdbRDFHandlerBase {

    private final Logger logger = LoggerFactory.getLogger(getClass());

	private RDFInserter inserter = null;
	private RepositoryConnection conn = null;

	/**
	 * Advances only while chunkSize is positive; zero or less turns chunking off.
	 */
	protected long count = 0;
	protected long chunkSize = 0;
	protected int retryTimes = 0;

	/**
	 * Creates a new ChunkCommitter that will commit to the specified repository.
	 * 
	 * @param conn
	 *        A RepositoryConnection to the repository to which this ChunkCommitter must add its data.
	 * @param context
	 *        The context to insert the data into. If this context is null then the data is added without context.
	 */
	public ChunkCommitter(RepositoryConnection conn, Resource context) {
		inserter = new RDFInserter(conn);
		if (context != null) {
			// All statements go into this context, whatever context they carry.
			inserter.enforceContext(context);
		}

		this.conn = conn;
	}

	@Override
	public void startRDF()
		throws RDFHandlerException
	{
		inserter.startRDF();
	}

	@Override
	public void endRDF()
		throws RDFHandlerException
	{
		inserter.endRDF();
	}

	@Override
	public void handleNamespace(String prefix, String uri)
		throws RDFHandlerException
	{
		inserter.handleNamespace(prefix, uri);
	}

	/**
	 * Store the statement and commit current chunk if required.
	 */
	@Override
	public void handleStatement(Statement st)
		throws RDFHandlerException
	{
		inserter.handleStatement(st);

		// only if chunkSize is configured
		if (chunkSize > 0) {
			count++;
			// A commit happens after every chunkSize statements, e.g. with chunkSize 1000 after
			// statements 1000, 2000 and so on. Statements after the last full chunk stay in the
			// open transaction, since endRDF does not commit.
			if (count % chunkSize == 0) {
				commitWithRetry();
			}
		}
	}

	/**
	 * Commits the current connection with retries as configured.
	 * 
	 * @throws RDFHandlerException
	 *         if unable to commit and retry fails.
	 */
	protected void commitWithRetry()
		throws RDFHandlerException
	{
		// write the chunk to the repo
		long countRetry = Math.max(retryTimes, 1);

		// At least one attempt is always made, so retryTimes of zero or less still tries once;
		// retryTimes 3 allows up to three attempts.
		while (countRetry-- > 0) {
			try {
				conn.commit();

				// prepare for the next chunk
				conn.begin();
				// The next chunk starts only after commit and begin both succeed. If begin fails,
				// the loop retries commit as well.
				break;
			} catch (RepositoryException e) {
				// countRetry was already decremented, so it holds the attempts still left.
				if (countRetry > 0) {
					logger.error(String.format("Error on commit. Will retry %s more times.", countRetry), e);
				} else {
					throw new RDFHandlerException(e);
				}
			}
		}
	}

	@Override
	public void handleComment(String comment)
		throws RDFHandlerException
	{
		inserter.handleComment(comment);
	}

	public void setChunkSize(long chunkSize) {
		this.chunkSize = chunkSize;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

}
