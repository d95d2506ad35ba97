package com.dravivo.container.util

object Unfold {
  /**
   * Yields each b while f returns Some((nextSeed, b)); stops at the first None.
   */
  def unfold[A, B](seed: A)(f: A => Option[(A, B)]): List[B] = f(seed) match {
    case Some((next, b)) => b :: unfold(next)(f)
    case None => Nil
  }
}
