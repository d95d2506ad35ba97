/*
 * Runs both runners on test resource folders and checks the text listing, the DOT edges drawn and
 * how errors surface.
 */
package com.dravivo.container.deployment

import java.nio.file.{Files, Path}

import com.dravivo.container.deployment.Model.Description
import org.junit.Assert._
import org.junit.Test

class RunnersTest {
  private def model(name: String, folder: Path) =
    Description(Seq(getClass.getResource(s"/$name/")), getClass.getClassLoader, folder)

  @Test def listsComponentsAndDrawsSatisfiedReferences(): Unit = {
    implicit val project = model("project", Files.createTempDirectory("diagram"))
    val text = Runners.runComponentInfoText
    // Reference lines are indented by two spaces under their component's line.
    assertTrue(text, text.contains("demo.App immediate: true") && text.contains("\n  setClock: demo.Clock 1..1"))
    val dot = new String(Files.readAllBytes(Runners.runDotGenerator.toOption.get), "UTF-8")
    assertTrue(dot, dot.contains("\"demo.App\" -> \"demo.SystemClock\" [label=\"setClock 1..1\"];"))
    // An edge is drawn only toward components whose interfaces contain the reference type, so
    // addGreeting gets none here.
    assertFalse(dot, dot.contains("addGreeting"))
  }

  @Test def unreadableModelOrFolderIsReported(): Unit = {
    val text = Runners.runComponentInfoText(model("missing-class", Files.createTempDirectory("diagram")))
    assertEquals("Components could not be read: demo.Missing", text)
    // Resolving under a plain file makes Files.write fail, which comes back as Left.
    assertTrue(Runners.runDotGenerator(model("project", Files.createTempFile("plain", "").resolve("sub"))).isLeft)
  }
}
