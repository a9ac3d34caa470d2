// Stand-in for Minecraft's pack-based resource manager (stubs/): the mod's own assets/ or data/
// from the classpath (directories and jars), then the folder resource packs under
// ./resourcepacks/<pack>/ in the working directory (client assets only); later packs win.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class SimpleResourceManager implements ResourceManager {

    /** One pack: an id and the folder holding assets/ and data/. */
    public record Pack(String id, Path root) {}

    private static List<Pack> classpathPacks;

    private final String type;
    private final Path resourcePacks;

    /**
     * type is "assets" (client resources) or "data" (server data); resourcePacks is the folder
     * holding folder packs (<pack>/<type>/<ns>/...), or null for the classpath alone.
     */
    public SimpleResourceManager(String type, Path resourcePacks) {
        this.type = type;
        this.resourcePacks = resourcePacks;
    }

    /** The client's resources: assets/ from the classpath, then the folder packs under resourcePacks. */
    public SimpleResourceManager(Path resourcePacks) {
        this("assets", resourcePacks);
    }

    /** The client's resources with the packs under ./resourcepacks/. */
    public static SimpleResourceManager client() {
        return new SimpleResourceManager("assets", Paths.get("resourcepacks"));
    }

    /** The server's data: data/ from the classpath. */
    public static SimpleResourceManager server() {
        return new SimpleResourceManager("data", null);
    }

    /** The packs in order, bottom first; resource packs are re-read on each call so new ones show up. */
    public List<Pack> packs() {
        // Folder packs are listed again on every call; Minecraft keeps one pack list from each
        // reload until the next.
        List<Pack> packs = new ArrayList<>(classpath());
        if (resourcePacks != null) {
            Path dir = resourcePacks;
            if (Files.isDirectory(dir)) {
                try (Stream<Path> s = Files.list(dir)) {
                    s.filter(Files::isDirectory).sorted()
                            .forEach(p -> packs.add(new Pack("file/" + p.getFileName(), p)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return packs;
    }

    private static synchronized List<Pack> classpath() {
        if (classpathPacks != null) return classpathPacks;
        List<Pack> list = new ArrayList<>();
        Set<Path> seen = new LinkedHashSet<>();
        // Every classpath root (directory or jar) holding assets/ or data/, as the class loader sees it.
        for (String top : new String[] {"assets", "data"}) {
            try {
                for (URL url : Collections.list(SimpleResourceManager.class.getClassLoader().getResources(top))) {
                    String path = url.getPath();
                    Path source = url.getProtocol().equals("jar")
                            ? Paths.get(URI.create(path.substring(0, path.indexOf("!/"))))
                            : Paths.get(url.toURI()).getParent();
                    if (seen.add(source)) {
                        list.add(new Pack(source.getFileName().toString(),
                                Files.isDirectory(source) ? source : jarRoot(source)));
                    }
                }
            } catch (IOException | URISyntaxException | RuntimeException e) {
                // a classpath entry that cannot be read holds no resources
            }
        }
        classpathPacks = Collections.unmodifiableList(list);
        return classpathPacks;
    }

    private static Path jarRoot(Path jar) throws IOException {
        URI uri = URI.create("jar:" + jar.toUri());
        FileSystem fs;
        try {
            fs = FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            fs = FileSystems.getFileSystem(uri);
        }
        return fs.getPath("/");
    }

    private Path file(Pack pack, ResourceLocation id) {
        return pack.root().resolve(type).resolve(id.m_135827_()).resolve(id.m_135815_());
    }

    @Override
    public Set<String> m_7187_() {
        Set<String> names = new LinkedHashSet<>();
        for (Pack pack : packs()) {
            Path dir = pack.root().resolve(type);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(Files::isDirectory).forEach(p -> names.add(p.getFileName().toString().replace("/", "")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return names;
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        List<Resource> stack = m_213829_(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public List<Resource> m_213829_(ResourceLocation id) {
        List<Resource> list = new ArrayList<>();
        for (Pack pack : packs()) {
            Path f = file(pack, id);
            if (Files.isRegularFile(f)) list.add(new Resource(pack.id(), f));
        }
        return list;
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Pack pack : packs()) {
            Path typeDir = pack.root().resolve(type);
            if (!Files.isDirectory(typeDir)) continue;
            try (Stream<Path> namespaces = Files.list(typeDir)) {
                for (Path nsDir : (Iterable<Path>) namespaces::iterator) {
                    String ns = nsDir.getFileName().toString().replace("/", "");
                    Path base = nsDir.resolve(folder);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path f : (Iterable<Path>) files::iterator) {
                            if (!Files.isRegularFile(f)) continue;
                            String path = nsDir.relativize(f).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.m_135820_(ns + ":" + path);
                            if (id == null) {
                                System.err.println("[resources] Invalid path in pack " + pack.id() + ": " + ns + ":" + path + ", ignoring");
                                continue;
                            }
                            if (filter.test(id)) found.put(id, new Resource(pack.id(), f));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
