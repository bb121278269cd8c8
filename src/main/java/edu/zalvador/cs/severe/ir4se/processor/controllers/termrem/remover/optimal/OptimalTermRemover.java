package edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.optimal;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.lucene.LuceneRetrievalSearcher;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.entity.RetrievalInput;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.QueryTermRemover;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessor.QueryRemovalStats;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.remover.features.TermFeatureProcessor.QueryTermPair;
import edu.zalvador.cs.severe.ir4se.processor.controllers.termrem.utils.QueryTermUtils;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.EvaluationException;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes from each query the terms whose single removal changes the first evaluation measure
 * against the relevance judgments; subclasses choose which outcome types qualify and the maximum
 * count.
 */
public abstract class OptimalTermRemover extends QueryTermRemover {

	private LuceneRetrievalSearcher searcher;
	private DefaultRetrievalEvaluator evaluator;

	private static final Logger LOGGER = LoggerFactory.getLogger(OptimalTermRemover.class);

	public OptimalTermRemover(RetrievalInput input) throws Exception {
		super(input);
		searcher = new LuceneRetrievalSearcher(input.getIdxDir(), null);
		evaluator = new DefaultRetrievalEvaluator(input.getCorpusDocs().size());
	}

	@Override
	public Query processQuery(Query query) throws Exception {
		RelJudgment relJud = input.getRelJudments().get(query);
		List<RetrievalDoc> resultsb = searcher.searchQuery(query);
		List<Double> resultsRelJudb = evaluator.evaluateRelJudgment(relJud, resultsb);
		// Only the first value of evaluateRelJudgment is used, both for this baseline and for
		// every single-term removal in searchQTerm.
		Double baseEffectiveness = resultsRelJudb.get(0);
		List<String> qTerms = QueryTermUtils.getUniqueQueryTerms(query);
		int numQueryTerms = qTerms.size();

		QueryRemovalStats qStats = new QueryRemovalStats();
		qStats.baselineEff = baseEffectiveness;
		qStats.finalEff = baseEffectiveness;
		qStats.numTermsQuery = numQueryTerms;
		qStats.query = query;

		removeTermsForQuery2(query, baseEffectiveness, qTerms, qStats);

		List<QueryTermPair> termsRemoved = qStats.termsRemoved;
		List<String> toRemove = new ArrayList<>();
		for (QueryTermPair termRem : termsRemoved) {
			// termsRemoved holds type 1 entries first, then -1, then 0, so the cap is filled from
			// the earliest qualifying entries; with a cap of 2 and three type 1 terms, the first
			// two in effectComparatorImprov order are taken.
			if (toRemove.size() >= this.numTermsToRemove()) {
				break;
			}
			if (this.isTermToRemove(termRem)) {
				toRemove.add(termRem.term);
			}
		}

		// Example: three unique terms, all chosen, gives toRemove size 3; the first entry is
		// dropped and two terms are removed. A one-term query never reaches this case, because
		// removeTermsForQuery2 adds no terms for it.
		if (numQueryTerms > 0 && numQueryTerms == toRemove.size()) {
			// It means that we would like to remove all query terms, but we want to keep at least 1
			// Therefore, the first term of the removal list is kept in the query
			toRemove = toRemove.subList(1, toRemove.size());
		}
		int numTermsToRemove = toRemove.size();

		Query newQuery = QueryTermUtils.removeTermsFromQuery(query, toRemove);

		LOGGER.debug("# terms to remove;" + input.getSystem() + ";" + query.getQueryId() + ";" + numTermsToRemove + ";" + numQueryTerms);
		return newQuery;
	}

	/**
	 * The number of terms that we would like to remove. For instance, 1,2,3,7 or no limit are all possible values for this parameter
	 * @return the maximum number of terms to remove
	 */
	protected abstract int numTermsToRemove();

	/**
	 * Decides which terms we would like to remove, given the metrics that we have computed
	 * @param termRem metrics about one potential term to remove
	 * @return true if the term should be removed
	 */
	protected abstract boolean isTermToRemove(QueryTermPair termRem);

	/**
	 * Evaluates the query once per unique term with that term removed, and fills
	 * qStats.termsRemoved. A null or blank query adds nothing; a single-term query only sets
	 * wouldBeEmpty, since removing its term would leave no query.
	 */
	private void removeTermsForQuery2(Query query, Double baseEffectiveness, List<String> qTerms,
									  QueryRemovalStats qStats) throws SearchException, EvaluationException {
		if (query == null || query.getTxt().trim().isEmpty()) return;
		if (qTerms.size() == 1) {
			qStats.wouldBeEmpty = true;
			return;
		}

		RelJudgment relJud = input.getRelJudments().get(query);
		List<Double> effectiveness = new ArrayList<>();
		// searchQTerm appends exactly one value per term, so effectiveness index i belongs to
		// qTerms index i; the comparison loop below relies on this.
		for (String qTerm : qTerms) {
			searchQTerm(query, relJud, effectiveness, qTerm);
		}

		// Compare each w.r.t. the initial effectiveness
		List<QueryTermPair> listImproved = new ArrayList<>();
		List<QueryTermPair> listDeteriorated = new ArrayList<>();
		List<QueryTermPair> listSame = new ArrayList<>();
		for (int i = 0; i < effectiveness.size(); ++i) {
			Double nextEffect = effectiveness.get(i);
			String actualTerm = qTerms.get(i);
			// A value below the baseline is type 1 and is the only case counted in
			// numTermsRemoved. The -1 rank is a placeholder that addTermsRemoved overwrites.
			if (nextEffect < baseEffectiveness) {
				listImproved.add(new QueryTermPair(i, actualTerm, nextEffect, 1, -1, baseEffectiveness));
				qStats.numTermsRemoved++;
			} else if (nextEffect > baseEffectiveness) {
				listDeteriorated.add(new QueryTermPair(i, actualTerm, nextEffect, -1, -1, baseEffectiveness));
			} else {
				listSame.add(new QueryTermPair(i, actualTerm, nextEffect, 0, -1, baseEffectiveness));
			}
		}
		// listSame is not sorted, so it keeps the order of the unique query terms.
		listImproved.sort(TermFeatureProcessor.effectComparatorImprov);
		listDeteriorated.sort(TermFeatureProcessor.effectComparatorDeter);
		// Now that they are ordered, let's add them to qStats
		addTerms(qStats, listImproved, listDeteriorated, listSame);
	}

	public void addTerms(QueryRemovalStats qStats, List<QueryTermPair> listImproved,
						 List<QueryTermPair> listDeteriorated, List<QueryTermPair> listSame) {
		// We prioritize first the ones that improve effectiveness
		addTermsRemoved(qStats, listImproved);

		// Then, the ones that deteriorate the effectiveness
		addTermsRemoved(qStats, listDeteriorated);

		// Then, the ones that have no effect on effectiveness
		addTermsRemoved(qStats, listSame);
	}

	/**
	 * Adds the terms removed to the list (termsRemoved) enumerating from 1 to n, following the order of the list listQTPairs
	 * @param qStats the stats that receive the terms
	 * @param listQTPairs the terms to add, in ranking order
	 */
	protected void addTermsRemoved(QueryRemovalStats qStats, List<QueryTermPair> listQTPairs) {
		// Ranks restart at 1 for each list, so rankEffect is a position within its own category,
		// not across all terms.
		int rank = 1;
		for (QueryTermPair qTPair : listQTPairs) {
			qTPair.rankEffect = rank;
			qStats.termsRemoved.add(qTPair);
			rank++;
		}
	}

	/**
	 * If removing the term empties the query or the search throws, an empty result list is
	 * evaluated instead, so the term still gets exactly one value and the index alignment holds.
	 */
	private void searchQTerm(Query query, RelJudgment relJud, List<Double> effectiveness, String qTerm)
			throws EvaluationException {
		Query q = QueryTermUtils.removeTermFromQuery(query, qTerm);
		List<RetrievalDoc> results = new ArrayList<>();
		if (q.getTxt().isEmpty()) {
			// No results!!
			LOGGER.debug("Query " + q.getQueryId() + " is empty after removing the term " + qTerm);
		} else {
			try {
				results = searcher.searchQuery(q);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		List<Double> resultsRelJud = evaluator.evaluateRelJudgment(relJud, results);
		effectiveness.add(resultsRelJud.get(0));
	}
}
