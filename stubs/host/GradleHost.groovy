/*
 * Stand-in for the Gradle host, which is not served here: it does Gradle's part with Gradle's own
 * ProjectBuilder and no more. Arguments: the project directory, then -Pname=value (project
 * properties), -Dname=value (system properties), then task names, each optionally followed by
 * --option=value for that task's @Option properties. It applies the directory's build.gradle,
 * fires the after-evaluate actions and runs each task's actions in order.
 */
package host

import org.gradle.api.tasks.options.Option
import org.gradle.testfixtures.ProjectBuilder

class GradleHost {
    static void main(String[] args) {
        File dir = new File(args[0]).absoluteFile
        Map<String, String> properties = [:]
        List<List> tasks = []
        args.drop(1).each { String arg ->
            def (key, value) = arg.replaceFirst(/^-[PD]|^--/, '').split('=', 2) as List
            if (arg.startsWith('-P')) properties[key] = value
            else if (arg.startsWith('-D')) System.setProperty(key, value)
            else if (arg.startsWith('--')) tasks.last()[1][key] = value
            else tasks << [arg, [:]]
        }
        String current = null
        try {
            def project = ProjectBuilder.builder().withProjectDir(dir)
                .withGradleUserHomeDir(new File(System.getProperty('java.io.tmpdir'), 'checkmate-gradle-home')).build()
            properties.each { key, value -> project.extensions.extraProperties.set(key, value) }
            project.apply from: new File(dir, 'build.gradle')
            project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
            tasks.each { String name, Map<String, String> options ->
                current = name
                def task = project.tasks.getByName(name)
                options.each { option, value -> task[optionProperty(task.class, name, option)] = value }
                println "> Task :${name}"
                task.actions.each { it.execute(task) }
            }
        } catch (Throwable e) {
            System.err.println(current ? "Execution failed for task ':${current}'." : 'Build failed.')
            for (Throwable cause = e; cause; cause = cause.cause) System.err.println("> ${cause}")
            System.exit(1)
        }
        System.exit(0)
    }

    private static String optionProperty(Class type, String task, String option) {
        for (Class c = type; c; c = c.superclass) {
            def field = c.declaredFields.find { it.getAnnotation(Option)?.option() == option }
            if (field) return field.name
        }
        throw new IllegalArgumentException("Unknown command-line option '--${option}' for task '${task}'")
    }
}
