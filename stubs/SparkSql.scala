// Stand-in for Spark's spark-sql shell, which no Maven package serves; stubs/spark-sql starts it.
// `-e "<statement>"` runs one statement in a Hive-enabled local session over the metastore in the
// current folder and prints the result rows, one a line, columns tab-separated.
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.SparkSession

object SparkSql {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().master("local[*]").enableHiveSupport().getOrCreate()
    // Spark sets up its logging with the session, so it is muted after.
    Logger.getLogger("org").setLevel(Level.ERROR)
    spark.sql(args(args.indexOf("-e") + 1)).collect()
      .foreach(row => println(row.toSeq.mkString("\t")))
    spark.stop()
  }
}
