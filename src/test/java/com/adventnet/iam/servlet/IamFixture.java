/*
 * Before each test this rule copies /iam/store.json into its temp folder and points the iam.store
 * and iam.mail.outbox properties at that copy and at a new outbox folder, so the code under test
 * reads and writes only per-test files. mail polls that outbox, and Call runs one request through
 * a new Confirmation servlet over proxy fakes.
 */
package com.adventnet.iam.servlet;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.fail;

/** A rule giving each test a fresh copy of the test store and an empty outbox; mails are read back from the outbox, servlet calls go through small fakes. */
public class IamFixture extends TemporaryFolder {

    public File outbox;

    @Override
    protected void before() throws Throwable {
        super.before();
        File store = newFile("store.json");
        // REPLACE_EXISTING is needed because newFile has already created the file.
        Files.copy(IamFixture.class.getResourceAsStream("/iam/store.json"), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("iam.store", store.getPath());
        outbox = newFolder("outbox");
        System.setProperty("iam.mail.outbox", outbox.getPath());
    }

    /** Waits for a written mail holding all the texts. */
    public String mail(String... texts) throws Exception {
        // Up to 100 passes 100 ms apart, about 10 seconds in all; the sleep runs after each pass,
        // so a mail already written is returned without waiting.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (File file : outbox.listFiles((dir, name) -> name.endsWith(".txt"))) {
                String mail = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // The first matching file wins and listFiles gives no set order, so the texts
                // should match only one mail.
                if (Arrays.stream(texts).allMatch(mail::contains)) {
                    return mail;
                }
            }
        }
        // fail throws, so the return is never reached.
        fail("no mail with " + String.join(", ", texts));
        return null;
    }

    /** One GET through the servlet as the container makes it: what was forwarded, redirected, set and written. */
    public static class Call {

        public final Map<String, Object> attributes = new HashMap<>();
        public final StringWriter written = new StringWriter();
        public String forward;
        public String redirect;

        public Call(String uri, String... params) throws Exception {
            Map<String, String> parameters = new HashMap<>();
            // params are name, value pairs, and an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < params.length; i += 2) {
                parameters.put(params[i], params[i + 1]);
            }
            // Every context method returns a dispatcher, and any call on that dispatcher records
            // as forward the path it was asked for.
            ServletContext context = fake(ServletContext.class, (method, args) -> fake(RequestDispatcher.class, (forwardMethod, forwardArgs) -> forward = (String) args[0]));
            HttpServletRequest request = fake(HttpServletRequest.class, (method, args) -> {
                switch (method) {
                    case "getRequestURI": return uri;
                    case "getContextPath": return "";
                    case "getMethod": return "GET";
                    case "getLocale": return Locale.ENGLISH;
                    case "getParameter": return parameters.get(args[0]);
                    // Attributes go through this Call's map, so the servlet reads back what it set
                    // and the test sees it afterwards.
                    case "getAttribute": return attributes.get(args[0]);
                    case "setAttribute": return attributes.put((String) args[0], args[1]);
                    default: return null;
                }
            });
            PrintWriter writer = new PrintWriter(written);
            // sendRedirect stores its URL in redirect; every other response method except
            // getWriter returns null.
            HttpServletResponse response = fake(HttpServletResponse.class, (method, args) -> "getWriter".equals(method) ? writer : "sendRedirect".equals(method) ? redirect = (String) args[0] : null);
            Confirmation servlet = new Confirmation();
            servlet.init(fake(ServletConfig.class, (method, args) -> context));
            servlet.service(request, response);
            writer.flush();
        }
    }

    /**
     * Each call on the proxy is answered by method name and arguments, and a null answer to a
     * method with a primitive return type makes the proxy throw NullPointerException.
     */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> answer.apply(method.getName(), args));
    }
}
