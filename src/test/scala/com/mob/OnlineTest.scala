package com.mob

import scala.reflect.runtime.universe.TypeTag

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.col
import org.junit.Assert.assertEquals
import org.junit.Test

class OnlineTest {

  import OnlineTest._

  // Relation a has a percent and a total bucket, b no total, c no percent.
  private val categories = Seq(("a", "c1", "p1", "t1"), ("b", "c1", "p2", "0"), ("c", "c2", "0", "t1"))

  // Runs the job as spark-submit does, in a session of its own (the job's cached views are made
  // once a session) whose source view holds the rows, and returns the partition it wrote as
  // sorted "device feature cnt" lines.
  private def run[T <: Product : TypeTag](labelType: String, computerType: String, rows: Seq[T],
      columns: String*): Seq[String] = {
    val session = spark.newSession()
    SparkSession.setActiveSession(session)
    session.createDataFrame(categories).toDF("relation", "cate_id", "percent", "total")
      .createOrReplaceTempView("category")
    session.createDataFrame(Seq(("a.lite", "a"), ("a.pro", "a"))).toDF("pkg", "apppkg")
      .createOrReplaceTempView("apppkg_source")
    session.createDataFrame(rows).toDF(columns: _*).createOrReplaceTempView("source")
    Online.main(Array(
      s"""{"category_mapping":"select * from category","apppkg_mapping":"select * from apppkg_source",
         |"source_sql":"select * from source","day":"20261201","type":"$labelType","timewindow":"7",
         |"computer_type":"$computerType","output_table":"features"}""".stripMargin))
    session.table("features")
      .where(col("flag") === labelType && col("day") === "20261201" && col("timewindow") === "7")
      .collect().map(row => s"${row(0)} ${row(1)} ${row(2)}").sorted.toSeq
  }

  // Relations a, b and c of four on device d1.
  private def quarterFeatures(labelType: String): Seq[String] =
    Seq(s"d1 c1_${labelType}_7 2", s"d1 c2_${labelType}_7 1", s"d1 p1_${labelType}_7 0.25",
      s"d1 p2_${labelType}_7 0.25", s"d1 t1_${labelType}_7 2")

  @Test def type3CountsDaysPerDevice(): Unit = {
    val rows = Seq(("d1", "a", "1"), ("d1", "a", "1"), ("d1", "a", "2"), ("d1", "b", "2"),
      ("d1", "c", "3"), ("d1", "x", "4"), ("d2", "a", "1"))
    assertEquals(Seq("d1 c1_3_7 2", "d1 c2_3_7 1", "d1 p1_3_7 0.5", "d1 p2_3_7 0.25", "d1 t1_3_7 3",
      "d2 c1_3_7 1", "d2 p1_3_7 1.0", "d2 t1_3_7 1"), run("3", "1", rows, "device", "relation", "day"))
  }

  @Test def type3MapsPkgsAndKeepsTheirDays(): Unit = {
    val rows = Seq(("d1", "a.lite", "1"), ("d1", "a.pro", "2"), ("d1", "y", "3"))
    assertEquals(Seq("d1 c1_3_7 2", "d1 p1_3_7 0.666667", "d1 t1_3_7 2"),
      run("3", "0", rows, "device", "pkg", "day"))
  }

  @Test def type1MapsPkgsToApppkgs(): Unit = {
    val rows = Seq(("d1", "a.lite"), ("d1", "a.pro"), ("d1", "a.pro"), ("d1", "b"), ("d1", "c"), ("d1", "y"))
    assertEquals(quarterFeatures("1"), run("1", "0", rows, "device", "pkg"))
  }

  @Test def type2GroupsWithoutMappingAndReplacesThePartition(): Unit = {
    val rows = Seq(("d1", "a"), ("d1", "a"), ("d1", "b"), ("d1", "c"), ("d1", "a.lite"))
    run("2", "0", rows, "device", "relation")
    assertEquals(quarterFeatures("2"), run("2", "0", rows, "device", "relation"))
  }

  @Test def type5CountsRepeatedRowsInThePercent(): Unit = {
    val rows = Seq(("d1", "a"), ("d1", "a"), ("d1", "b"), ("d1", "c"))
    assertEquals(quarterFeatures("5"), run("5", "1", rows, "device", "relation"))
  }
}

object OnlineTest {

  // One local Hive-enabled session, with the output table, for every test.
  lazy val spark: SparkSession = {
    val spark = SparkSession.builder().master("local[2]").enableHiveSupport().getOrCreate()
    spark.sql(
      s"""
         |create table if not exists features (device string, feature string, cnt string)
         |partitioned by (flag string, day string, timewindow string)
       """.stripMargin)
    spark
  }
}
