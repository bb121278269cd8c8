/*
 * Raises the scores of retrieved documents that the query's authors contributed to, then re-ranks
 * the list. For each result and each query author in list order, boostDoc checks whether that
 * author's class contributions include the document's name from the cluster data cache. On a
 * match, the score grows by bonus times a rank weight times a contribution weight. The flags turn
 * these weights on or off and decide whether later authors are tried. Results are finally sorted
 * with the score comparator and renumbered from 1.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster.AuthorClusterData;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorBooster {
    private static Logger LOGGER = LoggerFactory.getLogger(AuthorBooster.class);

    /**
     * Supplies the id-to-name cache that links retrieved documents to the class names used in the
     * authorship data.
     */
    private final AuthorClusterData clusterData;

    public AuthorBooster(AuthorClusterData clusterData) {
        this.clusterData = clusterData;
    }

    public void boostResults(List<RetrievalDoc> results,
                             float bonus,
                             Map<ClassAuthor, ClassContribution> authorInfo,
                             List<ClassAuthor> queryAuthors,
                             Query query,
                             boolean allAuthors,
                             boolean authorContrib,
                             boolean rankScore,
                             boolean boostRep) throws Exception {
        if (this.clusterData == null) {
            throw new Exception("Author contexts are not created!");
        }

        if(queryAuthors.isEmpty()) {
            LOGGER.debug("Query " + query.getQueryId() + " does not have author!");
            return;
        }

        // If the first author is the placeholder, the method returns before boosting and also
        // skips the re-sort and re-rank.
        if ("NO_AUTHOR".equalsIgnoreCase(queryAuthors.get(0).getAuthorID()))
            return;

        for(RetrievalDoc doc : results) {
            for(int i=0; i<queryAuthors.size();i++) {
                ClassAuthor author = queryAuthors.get(i);

                // Placeholder authors are skipped before the allAuthors check, so they never count
                // as the first author tried.
                if ("NO_AUTHOR".equalsIgnoreCase(author.getAuthorID()))
                    continue;

                int rank = i + 1;
                // Every query author other than the placeholder must have an entry here, because
                // the result is dereferenced at once.
                ClassContribution authContrib = authorInfo.get(author);
                Map<String, AuthorContribution> clsContrib = authContrib.getClsContrib();

                if(boostDoc(doc, clsContrib)) {
                    String docName =  this.clusterData.getDocsNamesCacheById().get(doc.getDocId());
                    double contribWeight = clsContrib.get(docName).getPercMod();
                    if (authorContrib == false) {
                        contribWeight = 1;
                    }
                    // The weight is the reciprocal of the author's position: with bonus 0.5, the
                    // second author (weight 0.5) and percMod 0.3, the score rises by 0.5 × 0.5 ×
                    // 0.3 = 0.075.
                    double rankWeight = (1/(double)rank);
                    if (rankScore == false) {
                        rankWeight = 1;
                    }
                    double boost = (bonus * rankWeight * contribWeight);
                    doc.setScore((float)(doc.getDocScore() + boost));
                    // Without repeated boosting, a document takes the bonus only from the first
                    // matching author.
                    if(boostRep == false)
                        break;
                }

                // With allAuthors off, only the first non-placeholder author is considered,
                // whether or not it matched.
                if (allAuthors == false)
                    break;
            }
        }

        // Sort
        Collections.sort(results, RetrievalDoc.ScoreRetrievalDocComparator);

        // Update ranks
        int rank = 1;
        // Ranks are rewritten so they follow the boosted order.
        for(RetrievalDoc retrievalDoc : results) {
            retrievalDoc.setDocRank(rank++);
        }
    }

    /**
     * Returns true when any contribution key equals the document's cached name; a document without
     * a cached name never matches.
     */
    private boolean boostDoc(RetrievalDoc doc, Map<String, AuthorContribution> clsContrib) {
        String docName = this.clusterData.getDocsNamesCacheById().get(doc.getDocId());
        Set<Map.Entry<String, AuthorContribution>> entrySet = clsContrib.entrySet();
        for(Map.Entry<String, AuthorContribution> entry : entrySet) {
            String cl = entry.getKey();
            // boost if the class of the contribution is the doc
            if(cl.equals(docName)){
                return true;
            }
        }
        return false;
    }
}
