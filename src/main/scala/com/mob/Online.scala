/*
 * Builds per-device category features with Spark SQL and writes them into one partition of a Hive
 * table. Every query text, the date partition, label type, time window, compute mode and output
 * table come from a JSON object in the first argument. Device/relation rows are first prepared,
 * either mapped through the app-package relation or deduplicated, and registered as
 * tmp_source_prepare. They are then inner-joined with the cached category mapping into
 * tmp_result_info. Feature names take the form value_type_window, and the cnt column counts
 * distinct days for type 3 and distinct relations otherwise.
 */
package com.mob

import com.alibaba.fastjson.JSON
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.SparkSession

object Online {

  // Runs when the object is first initialised, before main, so Spark's org.* log output is already
  // reduced to errors once the session starts.
  Logger.getLogger("org").setLevel(Level.ERROR)

  /**
   * The steps must run in this order because later queries refer by name to tables and views that
   * earlier steps register: apppkg, tmp_source_prepare, category_mapping, all_cnt and
   * tmp_result_info.
   */
  def main(args: Array[String]): Unit = {

     // 参数
     // args(0) must be a JSON object string. Any key that is absent comes back null and is written
     // into the SQL below as the text null.
     val json = JSON.parseObject(args(0))

    // 品类映射sql
     val categoryMapping = json.getString("category_mapping")
    // apppkg关联sql
     val apppkgMapping = json.getString("apppkg_mapping")
    // 生成源表sql
     val sourceSql = json.getString("source_sql")
    // 日期分区
     val day = json.getString("day")
    // 标签类型
     val labelType = json.getString("type")
    // 时间窗
     val timewindow = json.getString("timewindow")
    // 计算模式
     val computerType = json.getString("computer_type")
    // 结果表
     val output = json.getString("output_table")

     // Hive support is needed because the final statements run insert overwrite with a static
     // partition clause against a catalog table.
     val spark = SparkSession.builder()
       .appName(s"OnlineTools_${labelType}_${day}_${timewindow}")
       .enableHiveSupport()
       .getOrCreate()

    /**
     * 生成源数据sql - mapping & distinct
     */
    var source = ""
    // 计算模式为0且标签类型不为2时做apppkg映射
    if(computerType == "0" && labelType!="2"){
      // 缓存app包关系表
      spark.sql(
        s"""
           |cache table apppkg as
           |$apppkgMapping
         """.stripMargin)
      // With the left join plus coalesce, a pkg that has no apppkg row stays as its own relation.
      // The group by leaves one row per device and relation, for type 3 per day too, since its
      // branch below counts days.
      val dayColumn = if(labelType == "3") ",day" else ""
      // For example, with type 3 and an apppkg row mapping pkg P to group G, two source rows (d1,
      // P, D1) collapse into one row (d1, G, D1). A row (d1, Q, D1) with no mapping stays as (d1,
      // Q, D1).
      source =
        s"""
           |select device,relation$dayColumn
           |from
           |(
           |  select
           |  source.device,
           |  coalesce(apppkg.apppkg, source.pkg) as relation${if(labelType == "3") ",source.day" else ""}
           |  from
           |  ($sourceSql) source
           |  left join
           |  apppkg apppkg
           |  on apppkg.pkg=source.pkg
           |) t
           |group by device,relation$dayColumn
         """.stripMargin
    } else{
       // 标签类型3、5直接使用源sql，其余去重
       // The type 3 branch below reads a day column from tmp_source_prepare, and the grouped
       // select would drop it.
       source = if(labelType == "3" || labelType == "5"){
         // The query is used unchanged, so it must already expose device and relation, plus day
         // for type 3, and duplicates are kept.
         sourceSql
       }else{
         // Keeps one row per device and relation, so the later counts treat each relation once.
         s"""
               |select device,relation from ($sourceSql) source group by device,relation
           """.stripMargin
       }
    }
    spark.sql(source)
        .createOrReplaceTempView("tmp_source_prepare")

    /**
     * 全量品类表
     */
    spark.sql(
      s"""
         |cache table category_mapping as
         |$categoryMapping
         |""".stripMargin)

    /**
     *  标签类型3按天统计
     */
    if(labelType=="3"){

      // Gives the number of distinct days per device and is the denominator of the type 3 percent
      // feature. Rows for d1 on D1, D1 and D2 give a count of 2.
      spark.sql(
        s"""
           |select device,count(1) as count from
           |(
           |  select device,day
           |  from tmp_source_prepare
           |  group by device,day
           |) source_prepare
           |group by device
       """.stripMargin)
        .createOrReplaceTempView("all_cnt")

      // The inner join drops relations that are absent from category_mapping. A relation mapped to
      // several categories yields one row per category.
      spark.sql(
        s"""
           |select
           |category.cate_id,
           |source_prepare.device,
           |source_prepare.day,
           |source_prepare.relation,
           |category.percent,
           |category.total
           |from
           |category_mapping category
           |inner join
           |tmp_source_prepare source_prepare
           |on source_prepare.relation = category.relation
      """.stripMargin)
        .createOrReplaceTempView("tmp_result_info")

      // There are three feature families, cate_id, percent and total, and each counts the distinct
      // days on which the device had that value. Percent and total values equal to '0' are
      // skipped. For percent, a device with 4 days in all_cnt and a percent value seen on 3 of
      // them gets round(3/4, 6), which is written as the string 0.75.
      spark.sql(
        s"""
           |insert overwrite table $output
           |partition(flag=$labelType,day=$day,timewindow=$timewindow)
           |select device,category_cmw as feature,count(1) as cnt
           |from
           |(
           |  select device,concat_ws('_',cate_id,'$labelType','$timewindow') as category_cmw,day
           |  from tmp_result_info
           |  group by device,cate_id,day
           |) cate_id
           |group by device,category_cmw
           |
           |union all
           |
           |-- 计算percent
           |select pencent.device,pencent.feature,cast( round( cast(pencent.cnt as Int)/all.count,6 )as String) as cnt
           |from
           |(
           |  select device,category_cmw as feature,count(1) as cnt
           |  from
           |  (
           |    select device,  concat_ws('_',percent,'$labelType','$timewindow') as category_cmw,day
           |    from tmp_result_info
           |    where percent<> '0'
           |    group by device, percent,day
           |  ) pencent_info
           |  group by device,category_cmw
           |)pencent
           |left join
           |all_cnt all on pencent.device=all.device
           |
           |union all
           |
           |-- 计算total
           |select device,category_cmw as feature,count(1) as cnt
           |from
           |(
           |  select device,concat_ws('_',total,'$labelType','$timewindow') as category_cmw,day
           |  from tmp_result_info
           |  where total<> '0'
           |  group by device,total,day
           |) total_info
           |group by device,category_cmw
       """.stripMargin)
    }else{

      // Counts rows per device in tmp_source_prepare, which means distinct relations when the
      // source was deduplicated. For type 5 the raw source is used, so every source row counts.
      spark.sql(
        s"""
           |  select device,count(1) as count
           |  from tmp_source_prepare
           |  group by device
       """.stripMargin)
        .createOrReplaceTempView("all_cnt")

      // This is the same join as in type 3 but without the day column.
      spark.sql(
        s"""
           |select
           |category.cate_id,
           |source_prepare.device,
           |source_prepare.relation,
           |category.percent,
           |category.total
           |from
           |category_mapping category
           |inner join
           |tmp_source_prepare source_prepare
           |on source_prepare.relation = category.relation
      """.stripMargin)
        .createOrReplaceTempView("tmp_result_info")

      // Grouping by relation first makes each relation count once per feature. For example, if a
      // device has 5 rows in all_cnt and 2 of its relations carry percent value p, then
      // p_type_window gets round(2/5, 6) = 0.4. Every device in tmp_result_info comes from
      // tmp_source_prepare, so the left join always finds an all_cnt row.
      spark.sql(
        s"""
           |insert overwrite table $output
           |partition(flag=$labelType,day=$day,timewindow=$timewindow)
           |select device,feature,count(1) as cnt
           |from
           |(
           |  select device,concat_ws('_',cate_id,'$labelType','$timewindow') as feature
           |  from tmp_result_info
           |  group by device,relation,cate_id
           |  union all
           |  -- 计算total
           |  select device,concat_ws('_',total,'$labelType','$timewindow') as feature
           |  from tmp_result_info
           |  where total<> '0'
           |  group by device,relation,total
           |) all_info
           |group by device,feature
           |
           |union all
           |-- 计算percent
           |select percent.device,percent.feature,cast( round( cast(percent.cnt as Int)/all.count,6 )as String) as cnt
           |from
           |(
           |  select device,feature,count(1) as cnt
           |  from
           |  (
           |    select device,  concat_ws('_',percent,'$labelType','$timewindow') as feature
           |    from tmp_result_info
           |    where percent<> '0'
           |    group by device,relation,percent
           |  )
           |  group by  device,feature
           |) percent
           |left join
           |all_cnt all
           |on percent.device=all.device
           |
       """.stripMargin)
    }

 }
}
