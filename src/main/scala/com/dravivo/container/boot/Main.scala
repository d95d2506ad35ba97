package com.dravivo.container.boot

import java.io.File

import com.dravivo.container.config.ProjectConfig
import com.dravivo.container.logging.Logging

/**
 * Starts the container on the jars and class directories given as arguments.
 */
object Main extends Logging {
  def main(args: Array[String]): Unit = {
    if (args.isEmpty) {
      println("Usage: java -jar dravivo-container.jar <jar-or-directory>...")
      sys.exit(2)
    }
    Container.start(ProjectConfig(args.map(new File(_).toURI.toURL))).leftMap { t =>
      logger.error(t)
      sys.exit(1)
    }
  }
}
