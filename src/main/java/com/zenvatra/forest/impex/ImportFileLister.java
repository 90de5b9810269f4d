package com.zenvatra.forest.impex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;

/**
 * Finds the files under a folder that Rio can parse, by their names.
 */
public final class ImportFileLister {
    private ImportFileLister() {
    }

    /**
     * @param withDirectories whether the folders below the given one are listed too, without a format
     * @return every RDF file under the folder, at any depth, with its format, sorted by path; none
     * when the folder does not exist
     */
    public static Map<Path, RDFFormat> listRDFFiles(Path directory, boolean withDirectories) throws IOException {
        Map<Path, RDFFormat> files = new TreeMap<>();
        if (!Files.isDirectory(directory)) {
            return files;
        }
        try (Stream<Path> paths = Files.walk(directory)) {
            paths.filter(path -> !path.equals(directory)).forEach(path -> {
                if (Files.isDirectory(path)) {
                    if (withDirectories) {
                        files.put(path, null);
                    }
                } else {
                    Rio.getParserFormatForFileName(path.getFileName().toString())
                        .ifPresent(format -> files.put(path, format));
                }
            });
        }
        return files;
    }
}
