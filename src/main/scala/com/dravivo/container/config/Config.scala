package com.dravivo.container.config

import java.net.URL

import com.dravivo.container.logging.LogLevels._

sealed trait Config

case class HeadlessConfig(urls: Seq[URL], classLoader: ClassLoader) extends Config

/**
 * The project's class path (jars and class directories), as the Dravivo runtime hands it over.
 */
case class ProjectConfig(urls: Seq[URL]) extends Config

private[container] trait LoggerConfig {
  def logLevel: LogLevel
}

/**
 * Level from the system property dravivo.logLevel (verbose, info or off); verbose when not set.
 */
private[container] object DefaultLoggerConfig extends LoggerConfig {
  def logLevel: LogLevel = sys.props.get("dravivo.logLevel") match {
    case Some("info") => Info
    case Some("off") => Off
    case _ => Verbose
  }
}
