// Stand-in for the host's web server: renders page templates.
package cattura.web.server.vos;

import groovy.text.SimpleTemplateEngine;

import java.util.Map;

public interface TemplateEngine {

    String render(String template, Map<String, Object> parameters);

    /** Groovy's ${...} and <% %> templates. */
    class GroovyTemplateEngine implements TemplateEngine {
        private final SimpleTemplateEngine _engine = new SimpleTemplateEngine();

        @Override
        public String render(String template, Map<String, Object> parameters) {
            try {
                return _engine.createTemplate(template).make(parameters).toString();
            } catch (ClassNotFoundException | java.io.IOException exception) {
                throw new IllegalArgumentException("Bad template", exception);
            }
        }
    }
}
