/* SimpleApp.scala */

/**
  * Arguments:
  *   args(0) dataset directory containing "train", "test" and "all"
  *   args(1) author name to detect
  *   args(2) path where the LDA model is stored
  **/
import org.apache.spark.ml.classification.LogisticRegression
import org.apache.spark.ml.clustering.KMeans
import org.apache.spark.ml.feature.{CountVectorizer, RegexTokenizer, StopWordsRemover}
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.mllib.clustering.{DistributedLDAModel, LDA}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SQLContext

/**
 * Trains and tests a one-author-versus-rest classifier on writing-style features, then clusters
 * and topic-models a larger set of books. The train, test and all subdirectories each go through
 * the same steps. Whole files are read as (path, text) pairs, cut to a fixed character window,
 * split on non-word characters and stripped of stop words, and four numbers are derived per book
 * from the word lists. Labels come only from the file path, via return_train_label and
 * return_test_label. Logistic regression is fit on train and scored on test, KMeans is tried on
 * all, and LDA runs on term counts of all; console reads pause between stages and supply the final
 * k.
 */
object SimpleApp {

  /**
   * Gives 1.0 when the path text before the first "-", after its last "/", equals the author, else
   * 0.0; e.g. ".../train/Austen-Emma.txt" with "Austen" gives 1.0. A path with no "-" uses the
   * whole path.
   */
  def return_train_label(s:String ,authorname_s:String):Double={
    val id_array=s.split("-")
    val author=id_array(0)
    var label=0
    println("author name : "+author)
    val author_array=author.split("/")
    val author_name=author_array(author_array.length-1)
    println(author_name)
    if(author_name == authorname_s) label=1
    label
  }
  /**
   * Same rule as return_train_label, with the Int converted explicitly.
   */
  def return_test_label(s:String ,authorname_s:String)={

    val id_array=s.split("-")
    var label=0
    var author=id_array(0)
    println("author name : "+author)
    author=author.split("/")(author.split("/").length-1)
    if(author==authorname_s)label=1
    label.toDouble
  }
  /**
   * Ratio of distinct words to total words; e.g. ["a","b","a"] fills the set to {"","a","b"}, so M
   * is 2 and R is 2/3. An empty array gives 0.0/0, which is NaN.
   */
  def return_richofdifficulty(s:Array[String])={

    val s_array=s
    val sarray_len=s_array.length

    // the set starts with "" which is subtracted from the count below
    var word_set=scala.collection.mutable.Set[String]("")
    for (i<-0 to sarray_len-1){
      word_set+=s_array(i)
    }
    val M=word_set.size.toDouble-1.0
    val R=M/sarray_len
    R

  }
  /**
   * Mean characters per word; e.g. ["ab","cde"] gives 5/2 = 2.5, and an empty array gives NaN.
   */
  def return_meanwordlen(s:Array[String])={
    var total_len=0;
    var word_num=s.length
    for (i<-0 to word_num-1){
      total_len+=s(i).length

    }
    total_len.toDouble/word_num.toDouble
  }
  def main(args: Array[String]) {
    val conf = new SparkConf().setAppName("Simple Application")
    val sc = new SparkContext(conf)

    val sqlContext = new SQLContext(sc)
    import sqlContext.implicits._

    // read the files from the path
    val filespath=args(0)+"/train"
    val author_name=args(1)

    // Each element is (file path, contents), so the path becomes bookid and is the only source of
    // labels and book names later.
    val files = sc.wholeTextFiles(filespath,2)
    val sentenceDf=files.toDF("bookid","sentence")
    // Up to 20000 characters from offset 12000 onward are kept.
    val sentenceDataFrame = sentenceDf.map(s=>(s(0).toString,s(1).toString.slice(12000,32000))).toDF("bookid","sentence")

    //tokenize the words to vector
    val regexTokenizer = new RegexTokenizer().setInputCol("sentence").setOutputCol("words").setPattern("\\W")
    val regexTokenized = regexTokenizer.transform(sentenceDataFrame)

    // filtered becomes column 3 after bookid, sentence and words, and the feature tuples read
    // these columns by index. The features are: share of non-stop words (3 over 2), distinctness
    // of all words, distinctness of non-stop words, and mean length of all words. A book with no
    // tokens gets NaN features.
    val remover = new StopWordsRemover().setInputCol("words").setOutputCol("filtered")
    val remover_df=remover.transform(regexTokenized)

    //calculate the text feature : sentence length , word length
    val book_train_df = remover_df.map(s=>(s(0).toString,s.getSeq[String](3).length.toDouble/s.getSeq[String](2).length.toDouble,return_richofdifficulty(s.getSeq[String](2).toArray)
      ,return_richofdifficulty(s.getSeq[String](3).toArray),return_meanwordlen(s.getSeq[String](2).toArray)))

    // Vector order is fixed; test and all vectors are built in the same order, which the trained
    // model relies on.
    val feature_train=book_train_df.map(s=>(return_train_label(s._1.toString,author_name),Vectors.dense(Array(s._2,s._3,s._4,s._5).map(_.toDouble)))).toDF("label","features")

    //logistc regression
    val mlr = new LogisticRegression()
      .setMaxIter(10)

    val mlr_model=mlr.fit(feature_train)
    //test data

    val filespath_test=args(0)+"/test"
    val files_test = sc.wholeTextFiles(filespath_test,2)
    val sentenceDf_test=files_test.toDF("bookid","sentence")
    val sentenceDataFrame_test = sentenceDf_test.map(s=>(s(0).toString,s(1).toString.slice(12000,32000))).toDF("bookid","sentence")

    //tokenize the words to vector
    val regexTokenized_test = regexTokenizer.transform(sentenceDataFrame_test)

    val remover_df_test=remover.transform(regexTokenized_test)

    //calculate the text feature : sentence length , word length
    val book_test_df = remover_df_test.map(s=>(s(0).toString,s.getSeq[String](3).length.toDouble/s.getSeq[String](2).length.toDouble,return_richofdifficulty(s.getSeq[String](2).toArray)
      ,return_richofdifficulty(s.getSeq[String](3).toArray),return_meanwordlen(s.getSeq[String](2).toArray)))

    val feature_test=book_test_df.map(s=>(return_test_label(s._1.toString,author_name),Vectors.dense(Array(s._2,s._3,s._4,s._5).map(_.toDouble)))).toDF("label","features")

    // Cached since each of the four counts below recomputes the scored rows from it.
    feature_test.cache()
    val lr_result=mlr_model.transform(feature_test)

    // column 0 is the label, column 4 the prediction
    val accuarcy=(lr_result.filter(s=>s(4)==1 && s(0)==1).count().toDouble)/(lr_result.filter(s=>s(4)==1).count().toDouble)
    // True positives over actual positives; the line above divides the same count by predicted
    // positives. Either ratio is NaN when its denominator is 0.
    val recall=lr_result.filter(s=>s(4)==1 && s(0)==1).count().toDouble/lr_result.filter(s=>s(0)==1).count().toDouble

    println("acurract to distinguish to detect "+author_name+" in ten author = "+accuarcy)
    println("recall to distinguish to detect "+author_name+" in ten author = "+recall)

    println("===== Enter to cluster the writing style =====")
    Console.readLine()

    // cluster the writing style using kmeans

    val filespath_all=args(0)+"/all"

    //tokenize the words to vector
    val files_all = sc.wholeTextFiles(filespath_all,2)
    val sentenceDf_all=files_all.toDF("bookid","sentence")
    //get the first 20000 charaters as sentence

    val sentenceDataFrame_all = sentenceDf_all.map(s=>(s(0).toString,s(1).toString.slice(12000,32000))).toDF("bookid","sentence")

    val regexTokenized_all = regexTokenizer.transform(sentenceDataFrame_all)

    val remover_df_all=remover.transform(regexTokenized_all)

    val book_all_df = remover_df_all.map(s=>(s(0).toString,s.getSeq[String](3).length.toDouble/s.getSeq[String](2).length.toDouble,return_richofdifficulty(s.getSeq[String](2).toArray)
      ,return_richofdifficulty(s.getSeq[String](3).toArray),return_meanwordlen(s.getSeq[String](2).toArray)))

    val features_kmeans=book_all_df.map(s=>(s._1.toString(),Vectors.dense(Array(s._2,s._3,s._4,s._5).map(_.toDouble)))).toDF("bookname","features")

    features_kmeans.cache()
    var k=2
    for( k <- 2 to 8){
      val k_means=new KMeans()
      k_means.setK(k)
      val k_model=k_means.fit(features_kmeans)
      // Sum of squared distances to the nearest center, printed per k so the user can pick where
      // the drop levels off.
      val distance=k_model.summary.trainingCost
      println("distace(k="+k.toString+"):"+distance)
    }

    println("=========input appropriciate k :=================")
    val chosen_k=Console.readLine()
    val k_means=new KMeans()
    // Non-numeric input throws NumberFormatException here.
    k_means.setK(chosen_k.toInt)
    val k_model=k_means.fit(features_kmeans)
    val kmeans_result=k_model.transform(features_kmeans)
    kmeans_result.printSchema()

    println("=========Enter to LDA :=================")
    // The vocabulary is capped at the 3 most frequent terms across all books, so each book becomes
    // a length-3 count vector.
    val cvModel = new CountVectorizer().setInputCol("filtered").setOutputCol("features").setVocabSize(3).setMinDF(1).fit(remover_df_all)
    val doc_vectors=cvModel.transform(remover_df_all)
    val doc_vectors_fill=doc_vectors.select("bookid","filtered","features")
    // zipWithIndex supplies the Long document ids LDA needs; id_docname keeps the same ids so
    // topics map back to book paths.
    val doc_vectors_withindex=doc_vectors_fill.rdd.zipWithIndex.map(_.swap)

    val id_docname=doc_vectors_withindex.map(s=>(s._1,s._2(0).toString))
    // The counts at their term positions, e.g. "(3,[0,2],[5.0,1.0])" gives [5.0,0.0,1.0]; a term the
    // book lacks counts 0.
    val id_features=doc_vectors_withindex.map(s=>(s._1,s._2.getAs[org.apache.spark.ml.linalg.Vector](2).toArray))
    val parseData=id_features.map(s=>(s._1,org.apache.spark.mllib.linalg.Vectors.dense(s._2)))

    // Three topics with the default EM optimizer, which yields the DistributedLDAModel the load
    // below expects.
    val ldaModel = new LDA().setK(3).run(parseData)

    //store ldamodel
    ldaModel.save(sc,args(2))
    val sameModel=DistributedLDAModel.load(sc,args(2))

    // Each entry is (document id, topic indices, weights); with 1, s._2(0) below is the single top
    // topic.
    val topic_document=sameModel.topTopicsPerDocument(1)
    println("=====LDA tringing finished=====")


    println("=====Enter to show result=====")
    Console.readLine()

    println("=====id_docname====:")
    // RDD foreach prints on executors, so in cluster mode this output goes to executor logs.
    id_docname.foreach(println)

    println("=====toptopicsperdocument====")
    topic_document.foreach(s=>println("bookid:"+s._1+"---firstdocument:"+s._2(0)))

    println("=====clusering based on writing style=====")
    kmeans_result.rdd.foreach(println)

    println("finished")
  }
}
