import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Build step for the tests: joins Robolectric's jars and the Guava they need into one jar, with
 * Guava moved to the package robolectric.guava, so that the app keeps the Guava 17 it is written
 * against in the same test JVM. Run as: java -cp asm.jar:asm-commons.jar Relocate.java out.jar in.jar...
 * With --drop=PREFIX first, it copies the jars leaving out the entries under PREFIX and moves nothing.
 */
public class Relocate {
	static String move(String name) {
		return name.startsWith("com/google/common/") || name.startsWith("com/google/thirdparty/")
				? "robolectric/guava/" + name.substring("com/google/".length()) : name;
	}

	public static void main(String[] args) throws Exception {
		Remapper remapper = new Remapper() {
			@Override public String map(String internalName) {
				return move(internalName);
			}
		};
		String drop = args[0].startsWith("--drop=") ? args[0].substring("--drop=".length()) : null;
		int first = drop == null ? 0 : 1;
		File output = new File(args[first]);
		boolean fresh = output.exists();
		for (int i = first + 1; i < args.length; i++) {
			fresh &= new File(args[i]).lastModified() < output.lastModified();
		}
		if (fresh) {
			return;
		}
		Set<String> written = new HashSet<>();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(output))) {
			for (int i = first + 1; i < args.length; i++) {
				try (JarFile jar = new JarFile(args[i])) {
					for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
						JarEntry entry = entries.nextElement();
						String name = drop == null ? move(entry.getName()) : entry.getName();
						if (entry.isDirectory() || drop != null && name.startsWith(drop) || name.matches("META-INF/(MANIFEST\\.MF|.*\\.(SF|RSA|DSA))") || !written.add(name)) {
							continue;
						}
						byte[] bytes;
						try (InputStream in = jar.getInputStream(entry)) {
							bytes = in.readAllBytes();
						}
						if (drop == null && name.endsWith(".class")) {
							ClassWriter writer = new ClassWriter(0);
							new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
							bytes = writer.toByteArray();
						}
						out.putNextEntry(new JarEntry(name));
						out.write(bytes);
						out.closeEntry();
					}
				}
			}
		}
	}
}
