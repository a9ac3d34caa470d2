// Stand-in for Minecraft's ResourceManager (stubs/): only the members the mod and the stand-ins call.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {

    /** getNamespaces() */
    Set<String> m_7187_();

    /** getResourceStack(id): the file from every pack that has it, bottom pack first. */
    List<Resource> m_213829_(ResourceLocation id);

    /** listResources(folder, filter): every file under <ns>/<folder>/ whose id passes the filter. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);

    /** getResourceOrThrow(id) */
    default Resource m_215593_(ResourceLocation id) throws FileNotFoundException {
        return m_213713_(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    /** open(id) */
    default InputStream m_215595_(ResourceLocation id) throws IOException {
        return m_215593_(id).m_215507_();
    }
}
