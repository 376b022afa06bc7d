/*
 * The start: does Gradle's part for the plug-in and no more, in-process through ProjectBuilder.
 * It builds a project, applies a build script to it, finishes its configuration, runs the named
 * tasks with their dependencies in order, and prints each task it ran and the files it wrote.
 *
 * Usage: Example [--dir DIR] [--script FILE] [--google-services VALUES_XML] [-Pname=value ...] task ...
 * --google-services does the google-services plug-in's part: it copies a values.xml holding
 * google_app_id to where that plug-in writes it for each variant.
 */
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

File dir = null
File script = new File('example/app.gradle')
File googleServices = null
Map<String, String> properties = [:]
List<String> taskNames = []
for (Iterator<String> it = args.iterator(); it.hasNext();) {
  String arg = it.next()
  if (arg == '--dir') dir = new File(it.next())
  else if (arg == '--script') script = new File(it.next())
  else if (arg == '--google-services') googleServices = new File(it.next()).absoluteFile
  else if (arg.startsWith('-P')) properties[arg.substring(2).split('=', 2)[0]] = arg.contains('=') ? arg.split('=', 2)[1] : ''
  else taskNames << arg
}
dir = (dir ?: File.createTempDir('example', '')).absoluteFile
System.setProperty('crashlytics.upload.dir', new File(dir, 'build/crashlytics-uploads').path)

def project = ProjectBuilder.builder().withProjectDir(dir).build()
properties.each { name, value -> project.extensions.extraProperties.set(name, value) }
project.apply(from: script.absoluteFile)
// ProjectBuilder does not finish configuration: run the afterEvaluate actions as Gradle does.
project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)

if (googleServices) {
  project.android.applicationVariants.all { variant ->
    project.copy {
      from googleServices
      into "${project.buildDir}/generated/res/google-services/${variant.dirName}/values"
      rename { 'values.xml' }
    }
  }
}

List<Task> ordered = []
Closure visit
visit = { Task task ->
  if (task in ordered) return
  task.taskDependencies.getDependencies(task).each { visit(it) }
  ordered << task
  task.finalizedBy.getDependencies(task).each { visit(it) }
}
taskNames.each { visit(project.tasks.getByName(it)) }
if (!taskNames) {
  println 'Tasks of the project:'
  project.tasks.names.each { println "  ${it}" }
}

Closure<Map> snapshot = { project.fileTree(project.buildDir).collectEntries { [(it): it.lastModified()] } }
// Gradle leaves threads running, so the script exits by itself once the tasks are done.
try {
  ordered.each { Task task ->
    Map before = snapshot()
    println "> Task :${task.name}"
    task.actions.each { it.execute(task) }
    snapshot().each { File file, long modified ->
      if (before[file] != modified) {
        println "    wrote ${dir.toPath().relativize(file.toPath())}"
      }
    }
  }
} catch (Exception e) {
  e.printStackTrace()
  System.exit(1)
}
System.exit(0)
