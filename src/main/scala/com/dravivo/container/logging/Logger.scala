/*
 * Filters log messages by level and writes them through a mixed-in Output, here the console. A
 * Logger tags each message with a name taken from its class. Classes get one by mixing in Logging
 * or calling Logger.default. Info and verbose messages are built only if the level check passes.
 */
package com.dravivo.container.logging

import com.dravivo.container.config.{DefaultLoggerConfig, LoggerConfig}
import com.dravivo.container.util.Unfold

import scala.collection.mutable.ArrayBuffer

private[container] object LogLevels {

  /**
   * A message is emitted when the configured order is at least the message's: config Info (1)
   * prints info but not verbose (2), and Off (0) prints neither.
   */
  sealed abstract class LogLevel(val order: Int, val id: String)

  case object Verbose extends LogLevel(2, "")

  case object Info extends LogLevel(1, "INFO")

  case object Off extends LogLevel(0, "OFF")

}

private[container] trait Logging {
  implicit protected val logger = new Logger(this.getClass, DefaultLoggerConfig) with ConsoleOutput
}

private[container] trait Output {
  def write(msg: => String): Unit

  def write(throwable: Throwable): Unit = {
    // Walks the cause chain, stopping when getCause returns null.
    def causes(t: Throwable) = Unfold.unfold(t)(t => Option(t).map(e => (e.getCause, e)))
    def toStringStackTrace(throwable: Throwable) =
      // Message first, then one line per stack frame.
      throwable.getStackTrace.foldLeft(ArrayBuffer(throwable.getMessage))(_ += _.toString).mkString("\n")

    write(s"ERROR ${throwable.getMessage}")
    write(causes(throwable).map(toStringStackTrace).mkString("\nCaused by: "))
  }

}

private[container] trait ConsoleOutput extends Output {
  override def write(msg: => String): Unit = {
    println(msg)
  }
}

private[container] class Logger(val clazz: Class[_], config: LoggerConfig) {
  // Requires an Output mixin to supply write.
  this: Output =>

  // Scala objects have a trailing '$' in their class name; drop it
  val logId = s"[rtlauncher:${(clazz.getSimpleName match {
    case name if name endsWith "$" => name.init
    case name => name
  }).toLowerCase}]"

  import com.dravivo.container.logging.LogLevels._

  def verbose(msg: => String): Unit = log(msg, Verbose)

  private def log(msg: => String, level: LogLevel): Unit =
    if (config.logLevel.order >= level.order) log(s"${level.id} $msg")

  private def log(msg: => String): Unit = write(s"$logId $msg")

  def info(msg: => String): Unit = log(msg, Info)

  /**
   * Only the message goes through write; printStackTrace sends the trace to standard error.
   */
  def error(throwable: Throwable): Unit = {
    log(s"ERROR ${throwable.getMessage}")
    throwable.printStackTrace()
  }
}

private[container] object Logger {
  def default(clazz: Class[_]): Logger = new Logger(clazz, DefaultLoggerConfig) with ConsoleOutput
}
