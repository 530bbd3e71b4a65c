// Stand-in for the plug-in's host (Confluence): reads the plug-in's descriptor, creates its classes with
// the host's services (an in-memory settings store, StandInUserManager, a login address,
// VelocityTemplateRenderer) and serves them on Jetty and Jersey, with a plain page view for the macros.
package com.example.host;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The stand-in host: loads the plug-in from {@code atlassian-plugin.xml} and serves it over HTTP.
 */
public class StandInHost {
    private static final Logger log = LoggerFactory.getLogger(StandInHost.class);

    /** The host's settings store, shared by every part of the plug-in. */
    public final Map<String, Object> settingsStore = new ConcurrentHashMap<>();

    private final Map<String, Object> services = new HashMap<>();
    private final Map<Class<?>, Object> imports = new HashMap<>();
    private final Map<String, Macro> macros = new HashMap<>();
    private final StandInUserManager userManager = new StandInUserManager(Path.of("stubs/users.properties"));

    public StandInHost() throws IOException {
        // Settings live only in settingsStore in memory and are gone when the process ends, unlike
        // Confluence, which keeps plugin settings in its database.
        PluginSettings settings = new PluginSettings() {
            @Override
            public Object get(String key) {
                return settingsStore.get(key);
            }

            @Override
            public Object put(String key, Object value) {
                return settingsStore.put(key, value);
            }
        };
        LoginUriProvider loginUriProvider = returnUri ->
                URI.create("/login.action?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
        services.put(PluginSettingsFactory.class.getName(), (PluginSettingsFactory) () -> settings);
        services.put(LoginUriProvider.class.getName(), loginUriProvider);
        services.put(UserManager.class.getName(), userManager);
        services.put(TemplateRenderer.class.getName(), new VelocityTemplateRenderer());
    }

    /**
     * Starts the host on the port (0 for a free one) with the plug-in's modules.
     */
    public Server start(int port) throws Exception {
        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(StandInHost.class.getResourceAsStream("/atlassian-plugin.xml"));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        for (Element module : modules(descriptor, "component-import")) {
            String type = module.getAttribute("interface");
            imports.put(Class.forName(type), Objects.requireNonNull(services.get(type), "The host offers no " + type));
        }
        for (Element module : modules(descriptor, "xhtml-macro")) {
            macros.put(module.getAttribute("name"), (Macro) create(Class.forName(module.getAttribute("class"))));
        }
        for (Element module : modules(descriptor, "servlet")) {
            Servlet servlet = (Servlet) create(Class.forName(module.getAttribute("class")));
            context.addServlet(new ServletHolder(servlet), "/plugins/servlet" + text(module, "url-pattern"));
        }
        for (Element module : modules(descriptor, "rest")) {
            ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class);
            for (Class<?> resource : new ResourceConfig().packages(text(module, "package")).getClasses()) {
                resources.register(create(resource));
            }
            String path = "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version") + "/*";
            context.addServlet(new ServletHolder(new ServletContainer(resources)), path);
        }
        // Each page here shows just one macro built from the query string, unlike Confluence,
        // where /display/ shows a stored page whose content holds the macros.
        context.addServlet(new ServletHolder(new PageViewServlet()), "/display/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        log.info("Stand-in host serving the plug-in on {}", server.getURI());
        return server;
    }

    /**
     * Creates a plug-in class, handing its constructor the imported services it asks for.
     */
    private Object create(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> parameter = constructor.getParameterTypes()[i];
            arguments[i] = Objects.requireNonNull(imports.get(parameter), "The plug-in imports no " + parameter.getName());
        }
        return constructor.newInstance(arguments);
    }

    private static List<Element> modules(Document descriptor, String name) {
        NodeList nodes = descriptor.getElementsByTagName(name);
        List<Element> modules = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            modules.add((Element) nodes.item(i));
        }
        return modules;
    }

    private static String text(Element module, String child) {
        return module.getElementsByTagName(child).item(0).getTextContent().trim();
    }

    /**
     * A page of a space, GET /display/{spaceKey}/{macroName}, whose body is the macro's output with the
     * query parameters as its parameters.
     */
    private class PageViewServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String[] path = String.valueOf(request.getPathInfo()).split("/");
            Macro macro = path.length == 3 ? macros.get(path[2]) : null;
            if (macro == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such macro");
                return;
            }
            String spaceKey = path[1];
            Map<String, String> parameters = new HashMap<>();
            request.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
            userManager.currentRequest.set(request);
            try {
                String output = macro.execute(parameters, null, () -> spaceKey);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write("<!DOCTYPE html><html><head><title>" + StringEscapeUtils.escapeHtml4(spaceKey)
                        + "</title></head><body><div id=\"main-content\">" + output + "</div></body></html>");
            } catch (MacroExecutionException e) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            } finally {
                userManager.currentRequest.remove();
            }
        }
    }

    /**
     * Starts the host on -Dport, 8090 by default.
     */
    public static void main(String[] args) throws Exception {
        new StandInHost().start(Integer.getInteger("port", 8090)).join();
    }
}
