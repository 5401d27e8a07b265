import java.io.{ByteArrayOutputStream, File, PrintStream, StringReader}
import java.nio.file.Files

import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

class SimpleAppTest {

  // Every 5th word is one of the common words; of the rest, every `stops`-th is "the" and the others
  // are words of `len` characters from a vocabulary of `vocab`, so each author's style stands apart.
  def book(len: Int, vocab: Int, stops: Int, n: Int, common: Seq[String] = Seq("river", "house", "garden")): String =
    (0 until 45000 / (len + 1)).map { i =>
      if (i % 5 == 0) common(i / 5 % common.size)
      else if (i % stops == 0) "the"
      else "w" + ("0" * len + (i * 7 + n) % vocab).takeRight(len - 1)
    }.mkString(" ")

  @Test def jobsRunAsSparkSubmitStartsThem(): Unit = {
    val dir = Files.createTempDirectory("books").toFile
    for ((author, len, vocab, stops) <- Seq(("ash", 3, 20, 2), ("birch", 6, 200, 3), ("cedar", 11, 2000, 7));
         (folder, ns) <- Seq("train" -> (1 to 2), "test" -> (3 to 3), "all" -> (4 to 6)); n <- ns) {
      val file = new File(dir, s"$folder/$author-$n.txt")
      file.getParentFile.mkdirs()
      Files.write(file.toPath, book(len, vocab, stops, n).getBytes)
    }
    // two more books in all/: one without "garden", one with "garden" alone
    for ((n, common) <- Seq(7 -> Seq("river", "house"), 8 -> Seq("garden")))
      Files.write(new File(dir, s"all/ash-$n.txt").toPath, book(3, 20, 2, n, common).getBytes)
    val model = new File(dir, "model")
    val out = new ByteArrayOutputStream()
    System.setProperty("spark.master", "local[2]")
    val docTerms = try {
      Console.withIn(new StringReader("\n3\n\n")) {
        Console.withOut(new PrintStream(out, true)) { SimpleApp.main(Array(dir.getPath, "cedar", model.getPath)) }
      }
      SparkSession.builder.getOrCreate().read.parquet(new File(model, "data/tokenCounts").getPath)
        .collect().map(r => (r.getAs[Long]("srcId"), r.getAs[Long]("dstId")))
    } finally SparkContext.getOrCreate().stop()
    val lines = out.toString.split("\n").toSeq
    val books = new File(dir, "all").list.toSet
    def bookOf(line: String) = line.split("/all/")(1).takeWhile(c => c != ',' && c != ')')

    // detection: the one test book of cedar is found, and only it
    assertTrue(lines.contains("acurract to distinguish to detect cedar in ten author = 1.0"))
    assertTrue(lines.contains("recall to distinguish to detect cedar in ten author = 1.0"))

    // clustering: a cost for each k, then each book with a cluster below the k typed
    assertEquals((2 to 8).map(k => s"distace(k=$k)"), lines.filter(_.startsWith("distace")).map(_.takeWhile(_ != ':')))
    val clustered = lines.filter(_.startsWith("[file:"))
    assertEquals(books, clustered.map(bookOf).toSet)
    assertTrue(clustered.forall(l => (0 until 3).contains(l.split(",").last.init.toInt)))

    // topics: the model saved, each book's id and name, one top topic below 3 per book
    assertTrue(new File(model, "metadata").isDirectory && new File(model, "data").isDirectory)
    val named = lines.filter(l => l.startsWith("(") && l.contains("/all/"))
    assertEquals(books, named.map(bookOf).toSet)
    val idOf = named.map(l => bookOf(l) -> l.drop(1).takeWhile(_ != ',').toLong).toMap
    val ids = idOf.values.toSet
    val topics = lines.filter(_.startsWith("bookid:")).map(_.stripPrefix("bookid:").split("---firstdocument:"))
    assertEquals(ids, topics.map(_(0).toLong).toSet)
    assertTrue(topics.forall(t => (0 until 3).contains(t(1).toInt)))
    // each count keeps its term: the book without "garden" and the one of "garden" alone share no term
    def termsOf(name: String) = docTerms.filter(_._1 == idOf(name)).map(_._2).toSet
    assertEquals(Set(), termsOf("ash-7.txt") intersect termsOf("ash-8.txt"))
    assertEquals(3, (termsOf("ash-7.txt") ++ termsOf("ash-8.txt")).size)
    assertEquals("finished", lines.last)
  }

  @Test def labelRichnessAndMeanWordLength(): Unit = {
    for (label <- Seq(SimpleApp.return_train_label _, SimpleApp.return_test_label _)) {
      assertEquals(1.0, label("file:/d/train/cedar-1-2.txt", "cedar"), 0)
      assertEquals(0.0, label("file:/d/cedar/ash-1.txt", "cedar"), 0)
    }
    assertEquals(2.0 / 3, SimpleApp.return_richofdifficulty(Array("a", "b", "a")), 1e-12)
    assertTrue(SimpleApp.return_richofdifficulty(Array()).isNaN)
    assertEquals(3.0, SimpleApp.return_meanwordlen(Array("ab", "abcd")), 0)
    assertTrue(SimpleApp.return_meanwordlen(Array()).isNaN)
  }
}
