/*
 * Holds the results of a cross-validation run and averages evaluation metrics. Per-class metrics
 * live in classStats, and computeAverageStats turns them into an unweighted mean per metric. The
 * static helpers do the same for maps of per-class collections and keep the input map's key order.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class CrossValidationStats 
{
	public double numCorrect;
	public double numIncorrect;
	public double accuracy;
	public HashMap<String, EvalStats> classStats;
	public HashMap<String, Double> percInstances;
	public EvalStats averageStats;
	public EvalStats weightedAvgStats;
	
	/**
	 * classStats must be set before this call. Every class counts equally, so a small class weighs
	 * as much as a large one. weightedAvgStats is not filled here.
	 */
	public void computeAverageStats()
	{
		Collection<EvalStats> evalStats = this.classStats.values();
		this.averageStats = getAverageStats(evalStats);
	}	
	
	/**
	 * Copies each metric into its own array and takes the arithmetic mean, so precisions 0.8 and
	 * 0.6 give 0.7. An empty collection gives NaN for every metric.
	 */
	public static EvalStats getAverageStats(Collection<EvalStats> evalStats)
	{
		int numDataPoints = evalStats.size();
		
		double[] fpRates = new double[numDataPoints];
		double[] precisions = new double[numDataPoints];
		double[] recalls = new double[numDataPoints];
		double[] fMeasures = new double[numDataPoints];
		double[] rocAreas = new double[numDataPoints];
		
		int i = 0;
		for (EvalStats stats : evalStats)
		{
			fpRates[i] = stats.fpRate;
			precisions[i] = stats.precision;
			recalls[i] = stats.recall;
			fMeasures[i] = stats.fMeasure;
			rocAreas[i] = stats.getRocArea();
			i++;
		}
		
		EvalStats avgStats = new EvalStats();
		avgStats.fpRate = new DescriptiveStatistics(fpRates).getMean();
		avgStats.precision = new DescriptiveStatistics(precisions).getMean();
		avgStats.recall = new DescriptiveStatistics(recalls).getMean();
		avgStats.fMeasure = new DescriptiveStatistics(fMeasures).getMean();
		avgStats.setRocArea(new DescriptiveStatistics(rocAreas).getMean());
		return avgStats;
	}

	public static HashMap<String, EvalStats> getClassAverageStats(
			HashMap<String, Collection<EvalStats>> evalClassStats) 
	{
		HashMap<String, EvalStats> clStats = new LinkedHashMap<String, EvalStats>();
		for (Map.Entry<String, Collection<EvalStats>> clStatsEntry : evalClassStats.entrySet())
		{
			clStats.put(clStatsEntry.getKey(),
					getAverageStats(clStatsEntry.getValue()));
		}
		return clStats;
	}
	
	public static HashMap<String, Double> getClassNumInstances(
			HashMap<String, Collection<Double>> evalClassNumInst) 
	{
		HashMap<String, Double> numInstances = new LinkedHashMap<String, Double>();
		for (Map.Entry<String, Collection<Double>> entry : evalClassNumInst.entrySet())
		{
			numInstances.put(entry.getKey(),
					getAverage(entry.getValue()));
		}
		return numInstances;
	}

	/**
	 * Counts 10, 12 and 14 give 12.0, and an empty collection gives NaN.
	 */
	private static Double getAverage(Collection<Double> vals) 
	{
		double[] values = new double[vals.size()];
		int i = 0;
		for (Double val : vals)
		{
			values[i] = val;
			i++;
		}
		return new DescriptiveStatistics(values).getMean();
	}
}
