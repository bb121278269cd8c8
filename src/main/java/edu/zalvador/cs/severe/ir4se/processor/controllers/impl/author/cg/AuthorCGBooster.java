package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.AuthorContribution;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassAuthor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassContribution;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.QueryAuthorMapper.ClusterScorePair;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterData;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.AuthorshipException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raises the scores of retrieved docs that share an author sub-cluster with the query, then
 * re-sorts the list and renumbers ranks. The boostedDocs set holds per-call state, so one instance
 * must not run two boosts at the same time.
 */
public class AuthorCGBooster
{
    private static final int IDX_RESULTS_BOOSTED = 0;
    private static Logger LOGGER = LoggerFactory
            .getLogger( AuthorCGBooster.class );
    private final AuthorClusterData clusterData;
    private final Map<ClassAuthor, ClassContribution> authorInfo;
    private final BoosterGCParams boosterParams;
    private Set<RetrievalDoc> boostedDocs;

    public AuthorCGBooster( AuthorClusterData clusterData,
            Map<ClassAuthor, ClassContribution> authorInfo,
            BoosterGCParams boosterParams )
    {
        super();
        this.clusterData = clusterData;
        this.authorInfo = authorInfo;
        this.boosterParams = boosterParams;
    }

    /**
     * Walks the results in their original order. For each doc it finds the sub-cluster of each
     * query author that contains the doc and boosts every result in that sub-cluster. Scores,
     * order and ranks of the given list are changed in place.
     */
    public void boostResults( Query query, List<RetrievalDoc> results,
            float bonus, List<ClassAuthor> queryAuthors )
            throws AuthorshipException
    {
        if ( queryAuthors.isEmpty() )
        {
            LOGGER.debug(
                    "Query " + query.getQueryId() + " does not have author!" );
            return;
        }

        // When a bug has no author is assigned a Author NO_AUTHOR.
        if ( "NO_AUTHOR".equalsIgnoreCase( queryAuthors.get( 0 ).getAuthorID() ) )
            return;

        // keeps a list of boosted docs if not explicitly allowed to boost a rep
        // more than once
        boostedDocs = new HashSet<>();

        // 1. for each doc in the result... ...this is done to make sure only
        // 1 boost per document will be given by query, otherwise it will mix
        // the rank of the authors/doc and the rank of the query.
        for ( int i = 0; i < results.size(); i++ )
        {
            RetrievalDoc doc = results.get( i );

            // if we are not allowed to boost a doc more than once
            // do not even search if it should not be boosted
            if ( boosterParams.boostRep || !boostedDocs.contains( doc ) )
            {
                // The rank is the position before boosting, because the list is sorted only after
                // the whole loop.
                int docRank = i + 1;

                // ... check if it belongs to any cluster of the query authors
                // 1.1. check which sub-cluster this doc belong to.
                // 1.2. boost all members of this sub-cluster
                for ( int j = 0; j < queryAuthors.size(); j++ )
                {
                    // The doc may already have been boosted, either by an earlier author or as a
                    // member of an earlier doc's sub-cluster.
                    if ( !boosterParams.boostRep
                            && boostedDocs.contains( doc ) )
                        break;

                    ClassAuthor author = queryAuthors.get( j );

                    if ( "NO_AUTHOR".equalsIgnoreCase( author.getAuthorID() ) )
                        continue;

                    int authorRank = j + 1;

                    // 1.1. check which sub-cluster this doc belong to.
                    Set<RetrievalDoc> relatedDocs = getSubClusterDocs( author,
                            doc );
                    if ( relatedDocs != null )
                    {
                        // 1.2. boost all members of this sub-cluster
                        boostAllDocs( results, relatedDocs, bonus, docRank,
                                authorRank,
                                authorInfo.get( author ).getClsContrib() );
                    }

                    // With allAuthors off, only the first author not marked NO_AUTHOR is tried,
                    // even when the doc is in none of that author's sub-clusters.
                    if ( !boosterParams.allAuthors )
                        break;
                }
            }
        }

        // sort the list based on docScore from high to low
        Collections.sort( results,
                RetrievalDoc.ScoreRetrievalDocComparator );

        // set the new rank
        int rank = 1;
        for ( RetrievalDoc retrievalDoc : results )
            retrievalDoc.setDocRank( rank++ );
    }

    private void boostAllDocs( List<RetrievalDoc> results,
            Set<RetrievalDoc> relatedDocs, float bonus, int docRank,
            int authorRank, Map<String, AuthorContribution> clsContrib )
            throws AuthorshipException
    {
        for ( RetrievalDoc relDoc : relatedDocs )
        {
            if ( !boosterParams.boostRep && boostedDocs.contains( relDoc ) )
                continue;

            RetrievalDoc doc = null;

            // Matching uses RetrievalDoc equality. The boost goes to the element held in results,
            // not to the equal doc held in the sub-cluster set.
            int idx = results.indexOf( relDoc );
            if ( idx == -1 )
                continue; // the doc is not among the results
            doc = results.get( idx );

            boostDoc( doc, bonus, docRank, authorRank );
        }
    }

    private void boostDoc( RetrievalDoc doc, float bonus, int docRank,
            int authorRank )
    {
        // Example: bonus 0.5, author 2, doc rank 4 gives 0.5 * 1/2 * 1/4 = 0.0625. With both flags
        // off, each boost adds the full bonus.
        double authorRankWeight = 1D / authorRank;
        if ( !boosterParams.authorRank )
            authorRankWeight = 1;

        double docRankWeight = 1D / docRank;
        if ( !boosterParams.docRank )
            docRankWeight = 1;

        double boost = bonus * authorRankWeight * docRankWeight;

        // incorporate the ranking on the doc score
        doc.setScore( (float) ( doc.getDocScore() + boost ) );

        // This records both the doc that matched and the other members of its sub-cluster, so none
        // of them is boosted again.
        if ( !boosterParams.boostRep )
            boostedDocs.add( doc );
    }

    /**
     * Returns the first set, in iteration order, among the author's context sub-clusters that
     * contains the doc, or null. The author must have an entry in the context clusters, and every
     * id must map to a set, or this throws a NullPointerException.
     */
    private Set<RetrievalDoc> getSubClusterDocs( ClassAuthor author,
            RetrievalDoc doc )
    {
        Map<String, Set<RetrievalDoc>> subClusters = clusterData
                .getAuthorClusterDocs();

        Set<String> subClsIds = clusterData.getContextClusters().get( author );
        for ( String subClsId : subClsIds )
        {
            Set<RetrievalDoc> docs = subClusters.get( subClsId );
            if ( docs.contains( doc ) )
                return docs;
        }

        return null;
    }

    /**
     * A variant that takes precomputed, ranked sub-clusters. Each matching doc gets the bonus
     * divided by its sub-cluster's position. Before and after ranks of the relevant docs are
     * logged.
     */
    public void boostResults2( Query query, List<RetrievalDoc> results,
            float bonus, List<ClusterScorePair> subClusters,
            RelJudgment relJudgment ) throws AuthorshipException
    {
        if ( subClusters.isEmpty() )
        {
            LOGGER.error( "Query " + query.getQueryId()
                    + " does not have subclusters assigned!" );
            return;
        }

        // When a bug has no author is assigned a Author NO_AUTHOR.
        if ( subClusters.get( 0 ).subCluster.startsWith( "NO_AUTHOR" ) )
            return;

        // keeps a list of boosted docs if not explicitly allowed to boost a rep
        // more than once
        boostedDocs = new HashSet<>();

        // One entry per relevant doc, keyed by doc id. Ranks stay 0 for relevant docs that never
        // appear in the results.
        HashMap<Integer, DocInfo> docInfo = new HashMap<>();
        List<RetrievalDoc> relevantDocs = relJudgment.getRelevantDocs();
        for ( RetrievalDoc retrievalDoc : relevantDocs )
        {
            DocInfo info = new DocInfo(
                    new ClusterScorePair(null, 0.0f, 0, new RetrievalDoc(null,null,null)),0,0 );
            docInfo.put( retrievalDoc.getDocId(), info );
        }

        // 1. for each doc in the result... ...this is done to make sure only
        // 1 boost per document will be given by query, otherwise it will mix
        // the rank of the authors/doc and the rank of the query.
        boolean firstRel = false;
        for ( int j = 0; j < results.size(); j++ )
        {
            RetrievalDoc doc = results.get( j );
            int docRank = j + 1;

            // before boosting record the rank of the document
            if ( relJudgment.getRelevantDocs().contains( doc ) )
            {
                DocInfo info = docInfo.get( doc.getDocId() );
                info.rankBefore = docRank;
                if ( !firstRel )
                {
                    // firstBefore marks the highest-ranked relevant doc before boosting.
                    info.firstBefore = true;
                    firstRel = true;
                }
            }

            for ( int i = 0; i < subClusters.size(); i++ )
            {
                ClusterScorePair subClusPair = subClusters.get( i );

                if ( subClusPair.subCluster.startsWith( "NO_AUTHOR" ) )
                    continue;

                int subClusterRank = i + 1;

                Set<RetrievalDoc> clusterDocs = clusterData
                        .getAuthorClusterDocs().get( subClusPair.subCluster );
                if ( clusterDocs.contains( doc ) )
                {
                    // break skips the remaining sub-clusters for this doc, not only the current
                    // one.
                    if ( !boosterParams.boostRep
                            && boostedDocs.contains( doc ) )
                        break;

                    // Passing doc rank 1 makes the doc-rank weight 1, so only the sub-cluster
                    // position scales the bonus.
                    boostDoc( doc, bonus, 1, subClusterRank );

                    // track the stats of the relevant doc boosted
                    if ( relJudgment.getRelevantDocs().contains( doc ) )
                    {
                        DocInfo docEntry = docInfo.get( doc.getDocId() );
                        docEntry.subClusPair = subClusPair;
                        docEntry.subClusterRank = subClusterRank;
                        docEntry.rankBefore = docRank;
                        docInfo.put( doc.getDocId(), docEntry );
                    }
                }

                // With allAuthors off, only the first sub-cluster not marked NO_AUTHOR is checked.
                if ( !boosterParams.allAuthors )
                    break;
            }
        }

        // This branch runs only when the judgment lists no relevant docs, since every relevant doc
        // got an entry above.
        if ( docInfo.isEmpty() )
        {
            LOGGER.debug( "SUBCLUSTER RANK OF REL DOC --> " + "Sys: "
                    + boosterParams.system + ", " + "query: "
                    + query.getQueryId() + ", " + "rank: NO DOC BOOSTED!" );
        }

        // sort the list based on docScore from high to low
        Collections.sort( results,
                RetrievalDoc.ScoreRetrievalDocComparator );

        // track post boosting rankings
        RetrievalDoc firstDoc = null;
        Set<Entry<Integer, DocInfo>> entrySet = docInfo.entrySet();
        int rank = 1;
        for ( RetrievalDoc retrievalDoc : results )
        {
            // set the new rank of each doc
            retrievalDoc.setDocRank( rank );

            // track the rank of the valid retrieved relevant docs
            DocInfo info = docInfo.get( retrievalDoc.getDocId() );
            if ( info != null )
                info.rankAfter = rank;

            // find the first doc
            if ( firstDoc == null )
                for ( Entry<Integer, DocInfo> entry : entrySet )
                    if ( retrievalDoc.getDocId().equals( entry.getKey() ) )
                        firstDoc = retrievalDoc;

            rank++;
        }

        // log the ranks of the relevant docs before and after boosting
        for ( Entry<Integer, DocInfo> entry : entrySet )
        {
            boolean isFirstRel = firstDoc != null
                    && entry.getKey().equals( firstDoc.getDocId() );

            DocInfo value = entry.getValue();
            // diff_ranks is positive when the doc moved up. For example, rank 7 before and 3 after
            // gives 4.
            LOGGER.debug( "SUBCLUSTER RANK OF REL DOC --> " + "Sys: "
                    + boosterParams.system + ", " + "query: "
                    + query.getQueryId() + ", " //
                    + "doc: " + entry.getKey() + ", " //
                    + "subcl: " + value.subClusPair + ", " //
                    + "rank_subcl: " + value.subClusterRank + ", " //
                    + "rank_b: " + value.rankBefore + ", " //
                    + "rank_a: " + value.rankAfter + ", " //
                    + "first_rel_before: "
                            + ( value.firstBefore ? 1 : 0 ) + ", " //
                    + "first_rel_after: "
                            + ( isFirstRel ? 1 : 0 ) + ", " //
                    + "diff_ranks: " + ( value.rankBefore - value.rankAfter )
                    + ", " + "max_subcl: " + subClusters.get( 0 ) );
        }
    }

    /**
     * Holds boosting statistics for one relevant doc. Ranks are 1-based, and 0 means the doc was
     * not seen in the results.
     */
    public static class DocInfo
    {
        protected ClusterScorePair subClusPair;
        protected int subClusterRank;
        protected int rankBefore;
        protected int rankAfter;
        protected boolean firstBefore;

        public DocInfo( ClusterScorePair subClusPair, int subClusterRank,
                int docRank )
        {
            super();
            this.subClusPair = subClusPair;
            this.subClusterRank = subClusterRank;
            this.rankBefore = docRank;
        }
    }

    /**
     * Instead of adding a bonus, this variant replaces a matched doc's score with its
     * sub-cluster's score. Unmatched docs keep their retrieval score when the list is re-sorted.
     */
    public void boostResults3( Query query, List<RetrievalDoc> results,
            List<ClusterScorePair> subClusters, RelJudgment relJudgment )
            throws AuthorshipException
    {
        if ( subClusters.isEmpty() )
        {
            LOGGER.debug( "Query " + query.getQueryId()
                    + " does not have subclusters assigned!" );
            return;
        }

        // When a bug has no author is assigned a Author NO_AUTHOR.
        if ( subClusters.get( 0 ).subCluster.startsWith( "NO_AUTHOR" ) )
            return;

        // keeps a list of boosted docs if not explicitly allowed to boost a rep
        // more than once
        boostedDocs = new HashSet<>();

        // 1. for each doc in the result... ...this is done to make sure only
        // 1 boost per document will be given by query, otherwise it will mix
        // the rank of the authors/doc and the rank of the query.
        boolean firstRelJudg = false;
        for ( RetrievalDoc doc : results )
        {
            for ( int i = 0; i < subClusters.size(); i++ )
            {
                ClusterScorePair subClusPair = subClusters.get( i );

                if ( subClusPair.subCluster.startsWith( "NO_AUTHOR" ) )
                    continue;

                int subClusterRank = i + 1;

                Set<RetrievalDoc> subClustDocs = clusterData
                        .getAuthorClusterDocs().get( subClusPair.subCluster );
                if ( subClustDocs.contains( doc ) )
                {
                    if ( !boosterParams.boostRep
                            && boostedDocs.contains( doc ) )
                        break;

                    // With boostRep on, a doc found in several listed sub-clusters ends up with
                    // the score of the last one matched.
                    doc.setScore( subClusPair.score );
                    if ( !boosterParams.boostRep )
                        boostedDocs.add( doc );

                    if ( relJudgment.getRelevantDocs().contains( doc ) )
                    {
                        LOGGER.debug( "SUBCLUSTER RANK OF REL DOC --> "
                                + "Query: " + query.getQueryId() + ", "
                                + "doc: " + doc.getDocId() + ", " + "subcl: "
                                + subClusPair + ", " + "rank: "
                                + subClusterRank );
                        // The flag is set whenever any relevant doc gets a score, not only the
                        // first such doc.
                        firstRelJudg = true;
                    }
                }

                if ( !boosterParams.allAuthors )
                    break;
            }
        }

        if ( !firstRelJudg )
        {
            LOGGER.debug( "SUBCLUSTER RANK OF REL DOC --> " + "Query: "
                    + query.getQueryId() + ", " + "rank: NO DOC BOOSTED!" );
        }

        // sort the list based on docScore from high to low
        Collections.sort( results,
                RetrievalDoc.ScoreRetrievalDocComparator );

        // set the new rank
        int rank = 1;
        for ( RetrievalDoc retrievalDoc : results )
            retrievalDoc.setDocRank( rank++ );
    }
}
