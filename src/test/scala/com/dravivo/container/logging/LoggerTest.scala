/*
 * Checks Logger's level filtering and throwable output through an Output that collects written
 * lines instead of printing them.
 */
package com.dravivo.container.logging

import com.dravivo.container.config.LoggerConfig
import com.dravivo.container.logging.LogLevels._
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ArrayBuffer

class LoggerTest {
  private val lines = ArrayBuffer[String]()

  private def logger(level: LogLevel) = new Logger(classOf[LoggerTest], new LoggerConfig {
    val logLevel = level
  }) with Output {
    def write(msg: => String): Unit = lines += msg
  }

  /**
   * At Info verbose is dropped, at Off info is dropped, yet the error is still written at Off.
   */
  @Test def levelDropsLowerMessagesButNotErrors(): Unit = {
    logger(Info).verbose("verbose")
    logger(Info).info("info")
    logger(Off).info("off")
    logger(Off).error(new RuntimeException("error"))
    assertEquals(Seq("[rtlauncher:loggertest] INFO info", "[rtlauncher:loggertest] ERROR error"), lines)
  }

  @Test def writesThrowableThenEachCause(): Unit = {
    // A throwable yields two lines: a header with its message, then its trace text naming each
    // cause.
    logger(Off).write(new RuntimeException("outer", new IllegalStateException("inner")))
    assertEquals("ERROR outer", lines.head)
    assertTrue(lines(1), lines(1).startsWith("outer\n") && lines(1).contains("\nCaused by: inner\n"))
  }
}
