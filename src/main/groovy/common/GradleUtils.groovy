/*
 * Reads a build parameter: a project property (-Pname=value) wins over the value of the same
 * property on the named extension, which holds its own defaults.
 */
package common

import org.gradle.api.Project

class GradleUtils {
    static getParameter(Project project, String name, String namespace) {
        project.hasProperty(name) ? project.property(name) : project.extensions.getByName(namespace)[name]
    }
}
