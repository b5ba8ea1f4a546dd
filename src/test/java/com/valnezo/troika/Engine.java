package com.valnezo.troika;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** Test helpers: the engine stand-in's record, and a GL10 stand-in for the GL thread's part. */
public class Engine {
	private final File record = new File(System.getenv("TROIKA_LOG"));
	private final int mark = all().size();

	private List<String> all() {
		try {
			return record.exists() ? Files.readAllLines(record.toPath()) : new ArrayList<String>();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The engine calls made since this object was made. */
	public List<String> calls() {
		List<String> lines = all();
		return lines.subList(mark, lines.size());
	}

	/** A GL10 that notes each call with its int arguments; glGenTextures gives name 7. */
	public static GL10 gl(final List<String> calls) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					StringBuilder call = new StringBuilder(method.getName());
					for (Object arg : args == null ? new Object[0] : args) {
						if (arg instanceof Integer) {
							call.append(' ').append(arg);
						}
					}
					calls.add(call.toString());
					if (method.getName().equals("glGenTextures")) {
						((int[]) args[1])[(Integer) args[2]] = 7;
					}
					return method.getName().equals("glGetString") ? "GL_stand_in" : null;
				});
	}
}
