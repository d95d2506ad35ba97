/*
 * Boots the container: a project or headless config selects a deployment model, the component
 * registry reads components and an event processor, Wiring instantiates and activates the
 * immediate components, and then Eventing starts delivering events. The public entry points differ
 * only in how failure surfaces: start throws, startHeadless returns an Either, and the project
 * start times the boot and then parks its thread forever on success. autoWire skips the registry
 * and builds Component values by reflection from ComponentDsl descriptions. ComponentDsl's
 * implicit conversions let callers write plain strings or classes where descriptions are expected.
 */
package com.dravivo.container.boot

import java.net.URL

import cats.data.Xor
import com.dravivo.container.componentregistry._
import com.dravivo.container.config.{Config, HeadlessConfig, ProjectConfig}
import com.dravivo.container.deployment.Model.Description
import com.dravivo.container.deployment.Runners
import com.dravivo.container.eventing.Eventing
import com.dravivo.container.logging.{Logger, Logging}
import com.dravivo.container.wiring.Wiring
import com.dravivo.container.deployment.Model

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Promise}
import scala.util.{Success, Try}

object Container extends Logging {

  /**
   * Entry point for running a Dravivo project.
   *
   * @param urls URLs to be used for class loading.
   * @param classloader class loader to be used for loading classes
   */
  def start(urls: Seq[URL], classloader: ClassLoader): Unit = {
    // A Left is rethrown as-is; a Right yields Unit.
    startHeadless(urls, classloader).fold(t => throw t, identity)
  }

  /**
    * Entry point for running a Headless Dravivo project.
    *
    * Returns an Either instead of throwing an exception.
    *
    * @param urls URLs to be used for class loading.
    * @param classloader class loader to be used for loading classes
    */
  def startHeadless(urls: Seq[URL], classloader: ClassLoader): Either[Throwable, Unit] = {
    // HeadlessConfig makes doStart pick Model.headless; the Xor result is turned into a standard
    // Either.
    doStart(HeadlessConfig(urls, classloader)).toEither
  }

  import scala.language.implicitConversions
  
  /**
    * Entry point for running a headless container with minimal configuration.
    * Will automatically resolve dependencies for the given Components.
    */
  def autoWire(componentClasses: List[ComponentDsl.ComponentClass])
               (implicit classLoader: ClassLoader): Either[Throwable, Unit] = {

    def collectInterfaces(clazz: Class[_], interfaces: Set[Class[_]]): Set[Class[_]] = {
      clazz.getInterfaces.toSet
        .flatMap((c: Class[_]) => {
          if (interfaces.contains(c)) {
            Set.empty[Class[_]]
          } else {
            collectInterfaces(c, interfaces + c)
          }
        }) ++
        Option(clazz.getSuperclass)
          .filterNot(_ == classOf[Object])
          .map(superClass => collectInterfaces(superClass, interfaces + superClass))
          .getOrElse(Set.empty) ++
          interfaces
    }

    def toComponent(componentClass: ComponentDsl.ComponentClass, classLoader: ClassLoader) = {
      // getInterfaceType can throw NoSuchMethodException here, which propagates out of autoWire
      // instead of becoming a Left.
      def toDependencyInfo(refMethod: ComponentDsl.ReferenceMethod) =
        DependencyInfo(name = refMethod.methodName,
          `type` = refMethod.getInterfaceType(componentClass)(classLoader),
          referencedBy = classLoader,
          referencedByName = "",
          cardinality = refMethod.cardinality)

      Component(
        data = ComponentData(
          className = componentClass.clazzName,
          interfaces = componentClass.clazzName :: collectInterfaces(componentClass.asClass(classLoader), Set.empty).toList.map(_.getName),
          activateMethod = componentClass.activateMethod,
          immediate = componentClass.immediate,
          dependencies = componentClass.refs.map(toDependencyInfo(_)),
          config = Nil
        ),
        loadedClass = LoadedClass(
          componentClass.asClass(classLoader),
          None,
          None
        )
      )
    }

    // Every description is loaded through the implicit class loader; a class that cannot be found
    // throws before any wiring starts.
    val components = componentClasses.map(toComponent(_, classLoader))
    val immediates = components filter (_.data.immediate)
    // Only immediate components are started, but the full list is passed so their dependencies can
    // be resolved from it.
    Wiring.instantiateAndActivate(immediates, components).toEither
  }

  /**
    * Class and DSL for minimal configuration of a headless Container using autoWire
    */
  object ComponentDsl {
    case class ComponentClass(clazzName: String,
                              immediate: Boolean,
                              activateMethod: Option[String],
                              refs: List[ReferenceMethod]) {
      /**
       * Each builder method returns a modified copy, so calls can be chained on a converted string
       * or class.
       */
      def instantiate(): ComponentClass = copy(immediate = true)
      def refs(refs: ReferenceMethod*): ComponentClass = copy(refs = refs.toList)
      def activate(methodName: String): ComponentClass = copy(activateMethod = Some(methodName))
      def asClass(implicit classLoader: ClassLoader): Class[_] = classLoader.loadClass(clazzName)
    }

    case class ReferenceMethod(methodName: String, optionalCardinality: Boolean, multiCardinality: Boolean) {
      def multi() = copy(multiCardinality = true)
      def optional() = copy(optionalCardinality = true)

      /**
       * Maps the two flags to a cardinality string, for example "x".optional().multi() gives
       * "0..n".
       */
      private[boot] def cardinality: String = (optionalCardinality, multiCardinality) match {
        case (false, false) => "1..1"
        case (false, true) => "1..n"
        case (true, false) => "0..1"
        case (true, true) => "0..n"
      }

      /**
       * Picks the first public method, inherited ones included, with this name and exactly one
       * parameter, and returns that parameter's class name. Which one-parameter overload wins
       * follows getMethods order.
       */
      private[boot] def getInterfaceType(componentClass: ComponentClass)(implicit classLoader: ClassLoader): String = {
        componentClass.asClass.getMethods.find { m =>
            m.getName == methodName && m.getParameterCount == 1
          }
          .map(_.getParameterTypes()(0).getName)
          .getOrElse(throw new NoSuchMethodException(s"Method $methodName not found on class ${componentClass.clazzName}. Probably a hardcoded reference is incorrect?"))
      }
    }

    /**
     * Converted descriptions start as not immediate, with no activate method and no references.
     */
    implicit def stringToComponentClass(clazzName: String): ComponentClass = ComponentClass(clazzName, false, None, Nil)
    implicit def classToComponentClass(clazz: Class[_]): ComponentClass = ComponentClass(clazz.getName, false, None, Nil)

    /**
     * A bare method name becomes a mandatory single reference, cardinality "1..1".
     */
    implicit def stringToReferenceMethod(methodName: String): ReferenceMethod = ReferenceMethod(methodName, false, false)
  }


  /**
   * Start the container, within a typical Dravivo context.
   *
   * @param config container configuration as received from the Dravivo runtime.
   */
  private[container] def start(config: ProjectConfig): Xor[Throwable, Unit] = {

    // Blocks the calling thread indefinitely.
    def waitForever(): Unit = {
      // The promise is never completed, so this never returns.
      Await.result(Promise().future, Duration.Inf)
    }

    // Only doStart is timed, in wall-clock milliseconds.
    val (timing, result) = time {
      doStart(config)
    }
    logger.info(s"Container start took $timing. Ready to accept admin requests.")
    // Only a Right logs and blocks; a Left is returned to the caller at once.
    result.map { _ =>
      logger.verbose("Runtime container started.")
      waitForever()
    }
  }

  private[boot] def doStart(config: Config): Xor[Throwable, Unit] = {
    // The model is implicit so that the registry, the runners and the log helpers below receive
    // it.
    implicit val model = config match {
      case projectConfig: ProjectConfig => Model.project(projectConfig)
      case headlessConfig: HeadlessConfig => Model.headless(headlessConfig)
    }
    logger.verbose(version)
    logger.verbose(logComponentInfo)
    // Evaluating diagram writes the dot output and logs its path or error; the returned text is
    // only a pointer to that output.
    logger.verbose(diagram)
    logger.verbose("Reading components.")
    // The Xor comprehension stops at the first Left, so events are sent only after wiring has
    // succeeded.
    for {
    // Retrieve all components
      runResult <- ComponentRegistry.run
      (eventProcessor, components) = runResult
      _ = logger.verbose("Wiring runtime.")

      // Instantiate *all* components marked as "immediate", effectively bootstrapping the entire application.
      componentsToStartImmediately = ComponentRegistry.getImmediates(components)
      _ = logger.verbose(activating(componentsToStartImmediately))
      _ <- Wiring.instantiateAndActivate(componentsToStartImmediately, components)
      _ = logger.verbose("Start sending events.")
      _ <- Eventing.startSendingEvents(eventProcessor, components)
    } yield ()
  }

  private def version = {
    val version =
      // Try covers a null package, and Option covers a missing implementation version; either case
      // gives "unreleased".
      Try(Option(getClass.getPackage.getImplementationVersion)) match {
        case Success(Some(v)) => v
        case _ => "unreleased"
      }
    s"""
       |    ____              __  _                __                           __
       |   / __ \\__  ______  / /_(_)___ ___  ___  / /   ____ ___  ______  _____/ /_  ___  _____
       |  / /_/ / / / / __ \\/ __/ / __ `__ \\/ _ \\/ /   / __ `/ / / / __ \\/ ___/ __ \\/ _ \\/ ___/
       | / _, _/ /_/ / / / / /_/ / / / / / /  __/ /___/ /_/ / /_/ / / / / /__/ / / /  __/ /
       |/_/ |_|\\__,_/_/ /_/\\__/_/_/ /_/ /_/\\___/_____/\\__,_/\\__,_/_/ /_/\\___/_/ /_/\\___/_/
       |
       |     Version: $version
      """.stripMargin
  }

  private def diagram(implicit model: Description, logger: Logger) = {
    Runners.runDotGenerator match {
      case Xor.Right(p) => logger.verbose(s"Diagram written to: ${ p.toRealPath() }")
      case Xor.Left(t) => logger.verbose(s"ERROR: ${ t.getMessage }")
    }
    "Tried writing diagram. See output above."
  }

  private def logComponentInfo(implicit model: Description, logger: Logger) = {
    s"Component info:\n${ Runners.runComponentInfoText }"
  }

  /**
   * Only class names are listed, comma-separated, after a heading line.
   */
  private def activating(componentsToStartImmediately: List[Component]) = {
    componentsToStartImmediately.map(_.className)
      .mkString("Activating components:\n", ", ", "")
  }

  /**
   * f is by-name and is evaluated exactly once, between the two clock reads.
   */
  private def time[A](f: => A): (Long, A) = {
    val s = System.currentTimeMillis
    val ret = f
    val timing = System.currentTimeMillis - s
    (timing, ret)
  }
}
