/*
 * Tracks the health of the Redis instances in one cluster as seen by one client, then uses the
 * views of all clients to change the cluster's roles in ZooKeeper. The check methods ping each
 * master, slave or down instance and store a signed streak count for each instance and client
 * through ClusterManager. The move methods read every client's counts for an instance. A strict
 * majority of long failure streaks promotes a slave over a failed master, or moves a failed slave
 * to the downs, while a down that almost no client sees failing is attached as a slave. Each
 * topology change runs inside a ZooKeeper lock on the cluster's slot sync path. Once every client
 * reports one route version, checkRoles issues SLAVEOF commands so that live replication matches
 * the recorded roles.
 */
package com.lorsavia.framework.fusion.persistent.cluster.failover;

import com.lorsavia.framework.fusion.persistent.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.persistent.cluster.migrate.ClientInfo;
import com.lorsavia.framework.fusion.persistent.cluster.redis.RedisOperator;
import com.lorsavia.framework.fusion.persistent.cluster.redis.ReplicationLink;
import com.lorsavia.framework.fusion.persistent.cluster.route.RedisInstance;
import com.lorsavia.framework.fusion.persistent.cluster.route.RouteTable;
import com.lorsavia.framework.fusion.persistent.cluster.route.Slot;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKLock;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKLockProtectedTask;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKManager;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKPathUtil;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

public class DefaultFailoverService implements FailoverService {

	private static Logger logger = LoggerFactory.getLogger(DefaultFailoverService.class);
	private ZKManager zkManager;
	private ClusterManager clusterManager;
	/**
	 * Identifies this process's own monitor entry: each health write goes under this id, while
	 * failure decisions read the entries of all clients.
	 */
	private String clientId;
	/**
	 * The one cluster that every public method reads and changes.
	 */
	private String clusterName;
	
	
	public DefaultFailoverService(final ZKManager zkManager,final ClusterManager clusterManager,final String clientId,final String clusterName)
	{
		this.zkManager=zkManager;
		this.clusterManager=clusterManager;
		this.clientId=clientId;
		this.clusterName=clusterName;
	}
	
	
	@Override
	public void destory() {
		

	}
	
	private String getRedisId(RedisInstance inst)
	{
		return inst.ipPortID();
	}
	
	
	/**
	 * Keeps health as a signed streak: a positive value counts good pings in a row, a negative
	 * value counts failures in a row, and a change of direction resets it to 0 first. For example,
	 * from 2 a failure gives 0, then -1, then -2; a good ping from -2 gives 0, then 1.
	 */
	private void incrOrDecrMonitorCount(RedisInstance inst,String clusterName, String clientId, boolean incr) throws Exception
	{
		MonitorData monitorData=clusterManager.getMonitorData(inst,clusterName,clientId);
		if(incr)
		{
			if(monitorData.getHealth()>=0)
				monitorData.setHealth(monitorData.getHealth()+1);
			else
				monitorData.setHealth(0);
		}
		else
		{
			if(monitorData.getHealth()<=0)
				monitorData.setHealth(monitorData.getHealth()-1);
			else
				monitorData.setHealth(0);
		}
		
		clusterManager.setMonitorData(inst,clusterName,clientId, monitorData);
	}
	
	
	private void checkRedisHealthInfo(RedisInstance redis,String clusterName, String clientId) throws FailoverException
	{
		try
		{
			// A false ping is recorded as a failure; if that write itself throws, one of the
			// catches below tries the decrement once more.
			if(RedisOperator.ping(redis.getIp().getAddress(), redis.getPort()))
			{
				try
				{
					incrOrDecrMonitorCount(redis,clusterName,clientId, true);
				} catch (Exception ee)
				{
					// A failed write after a good ping is no failure of the instance.
					logger.warn("try to update instance health failed.", ee);
				}
			}
			else
				incrOrDecrMonitorCount(redis,clusterName,clientId, false);
		}
		catch(JedisDataException jde)
		{
			// Redis errors and connection failures from the ping each count as one failed check; a
			// failed write is only logged, so the caller's loop goes on to the next instance.
			try
			{
				incrOrDecrMonitorCount(redis,clusterName,clientId, false);
			} catch (Exception ee)
			{
				logger.warn("try to update instance health failed.", ee);
			}

		}
		catch(JedisConnectionException jce)
		{
			try
			{
				incrOrDecrMonitorCount(redis,clusterName,clientId, false);
			} catch (Exception ee)
			{
				logger.warn("try to update instance health failed.", ee);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				incrOrDecrMonitorCount(redis,clusterName,clientId, false);
			} catch (Exception ee)
			{
				logger.warn("try to update instance health failed.", ee);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lorsavia.framework.fusion.persistent.cluster.failover.FailoverService#checkAllMasterHealthInfo()
	 */
	@Override
	public void checkAllMasterHealthInfo() throws FailoverException 
	{
		RedisInstance[] masters=null;
		try
		{
			masters=clusterManager.getAllMasters(clusterName);
		}
		catch (Exception e)
		{
			throw new FailoverException("Get route table of cluster "+clusterName+" failed.",e);
		}
		
		if(masters==null)
			return;
		
		for(RedisInstance master:masters)
		{
			checkRedisHealthInfo(master,clusterName, clientId);
		}
		
		
	}

	/* (non-Javadoc)
	 * @see com.lorsavia.framework.fusion.persistent.cluster.failover.FailoverService#checkAllSlaveHealthInfo()
	 */
	@Override
	public void checkAllSlaveHealthInfo() throws FailoverException
	{
		List<RedisInstance> slaves=null;
		try
		{
			slaves=clusterManager.getAllSlaves(clusterName);
		}
		catch (Exception e)
		{
			throw new FailoverException("get slave from zk failed.",e);
		}
		
		if(slaves==null)
			return;
		
		for(RedisInstance slave:slaves)
		{
			checkRedisHealthInfo(slave,clusterName, clientId);
		}
	}
	
	@Override
	public void checkAllDownsHealthInfo() throws FailoverException
	{
		List<RedisInstance> downs=null;
		try
		{
			// Downs are pinged too, so their counts can climb back and show recovery to
			// moveAliveDownToSlave.
			downs=clusterManager.getAllDowns(clusterName);
		}
		catch (Exception e)
		{
			throw new FailoverException("get slave from zk failed.",e);
		}
		
		if(downs==null)
			return;
		
		for(RedisInstance down:downs)
		{
			checkRedisHealthInfo(down,clusterName, clientId);
		}
	}	
	
	/**
	 * Promotes the failed master's first listed slave in its place, holding the same slot sync
	 * lock as every other topology change here.
	 */
	private void failover(final RedisInstance inst,final String clusterName) throws FailoverException
	{
		try
		{
			zkManager.getLockEnv().run(clusterName, ZKPathUtil.slotsSyncPath(clusterName), new ZKLockProtectedTask(){

				@Override
				public Object execute(ZKLock lock, ZKManager zk) throws Exception {
					
					List<RedisInstance> slaves=clusterManager.getSlavesWithMaster(clusterName,inst.getIp(), inst.getPort());
					// With no slave there is nothing to promote, so the master stays in the table
					// and the task returns false, which failover does not check.
					if (slaves==null || slaves.size()==0)
					{
						logger.error("master " + inst.getIp().getHostAddress() + ":" + inst.getPort()
								+ " is detected as failed, but it has no slave so we can not do fail over");
						return Boolean.FALSE;
					}
					
					RedisInstance slave = slaves.get(0);
								
					RouteTable newTable = clusterManager.getClusterRouteTable(clusterName,2000L);
								
					// Each slot served by the failed master, or migrating to it, now names the
					// promoted slave; slots on other masters stay as they are.
					for (Slot slot : newTable.getSlots())
					{
					
						if (RedisInstance.isTheSameRedisServer(InetAddress.getByAddress(slot.getMasterIP()), slot.getMasterPort(), inst.getIp(),inst.getPort()))
						{
							slot.setMasterIP(slave.getIp().getAddress());
							slot.setMasterPort(slave.getPort());
						}
						
						if (RedisInstance.isTheSameRedisServer(InetAddress.getByAddress(slot.getMigToIP()), slot.getMigToPort(),inst.getIp(), inst.getPort()))
						{
							slot.setMigToIP(slave.getIp().getAddress());
							slot.setMigToPort(slave.getPort());
						}		 
					}
					
					newTable.incrVersion();
					
					// remove slave from cluster
					clusterManager.removeSlaveFromCluster(clusterName, slave);
					// The failed master's other slaves are recorded under the promoted slave.
					for (int i = 1; i < slaves.size(); i++)
					{
						// Index 0 is the promoted slave, so the slaves from index 1 are re-pointed
						// at it only in their ZooKeeper records; checkRoles later switches their
						// actual replication.
						RedisInstance s = slaves.get(i);
						zk.set(ZKPathUtil.slavePath(clusterName, s.ipPortID()),
								RedisInstance.slaveInstance(s.getIp(), s.getPort(), slave.getIp(), slave.getPort()).serialize());
					}
					// The failed master joins the downs, where its health is still checked and
					// from where it can return as a slave.
					clusterManager.addDownToCluster(clusterName,inst.getIp().getHostAddress(), inst.getPort());
	
					// The route table is published last, so an exception in any earlier step
					// leaves the old table in place.
					zk.set(ZKPathUtil.slotsAndMastersPath(clusterName), newTable.serialize());
		
					return Boolean.TRUE;
						 
				} 
			});
		}
		catch(Exception e)
		{
			throw new FailoverException("failover failed .",e);
		}

	}
	
	
	
	/**
	 * Returns the share of all clients' monitor entries for the instance whose health is below -3,
	 * meaning at least four failed checks in a row from that client. With no entries it returns 0,
	 * so an unmonitored instance is never failed and always healthy.
	 */
	private double countInstanceFailedPercentage(RedisInstance inst,String clusterName) throws Exception
	{

		List<MonitorData> monitors=clusterManager.getAllMonitorDatasOfInstance(clusterName,inst);
		
		if(monitors==null || monitors.size()<=0)
			return 0;
		else
		{
			int failed=0;
			for(MonitorData monitor:monitors)
			{
				if(monitor.getHealth()<-3)
					failed++;
			}
			return ((double)failed)/((double)monitors.size());
		}
		
	}
	
	private boolean instanceIsHealthy(RedisInstance inst,String clusterName) throws FailoverException
	{

		try
		{
			double failedPercentage=countInstanceFailedPercentage(inst,clusterName);
			// Healthy needs a failing share under 1%: with fewer than 100 entries that means none;
			// with 200 entries, one failing view gives 0.005 and still passes.
			if(failedPercentage<0.01)
				
				return true;
			else
				return false;
		}
		catch (Exception e)
		{
			throw new FailoverException("get monitor data from zookeeper failed .",e);
		}

	}
	
	private boolean instanceIsFailed(RedisInstance inst,String clusterName) throws FailoverException
	{

		try
		{
			double failedPercentage=countInstanceFailedPercentage(inst,clusterName);
			// Failure needs a strict majority: 2 of 4 failing views gives 0.5 and is not enough,
			// while 3 of 4 gives 0.75. A share between the two thresholds, such as 1 of 3, leaves
			// the instance where it is.
			if(failedPercentage>0.5)
				return true;
			else
				return false;
		}
		catch (Exception e)
		{
			throw new FailoverException("get monitor data from zookeeper failed .",e);
		}

	}
	
	private void startSingleFailover(RedisInstance inst,final String clusterName) throws FailoverException
	{
		try
		{
			if(instanceIsFailed(inst,clusterName))
				failover(inst,clusterName);
		}
		catch (Exception e)
		{
			throw new FailoverException("get monitor data from zookeeper failed .",e);
		}
	}

	/* (non-Javadoc)
	 * @see com.lorsavia.framework.fusion.persistent.cluster.failover.FailoverService#startFailover()
	 */
	@Override
	public void startFailover() throws FailoverException {

		try
		{
			final RedisInstance[] masters = clusterManager.getAllMasters(clusterName);
			
			if(masters==null)
				return;
			
			// An error while failing over one master stops the loop, so the masters after it wait
			// for the next call.
			for(RedisInstance master:masters)
				startSingleFailover(master,clusterName);
				
				
		}
		catch(Exception e)
		{
			throw new FailoverException("failover failed.",e);
		}
			
			

	}
	
	private void moveSingleDieSlaveToDown(RedisInstance slave,final String clusterName) throws FailoverException
	{
		try
		{
			if(instanceIsFailed(slave,clusterName))
			{
				final RedisInstance tmpSlave=slave;
				zkManager.getLockEnv().run(clusterName, ZKPathUtil.slotsSyncPath(clusterName), new ZKLockProtectedTask() {

					@Override
					public Object execute(ZKLock lock, ZKManager zk) throws Exception {
						// The instance is added to the downs before it is removed from the slaves,
						// so a failure between the two steps leaves it listed in both rather than
						// in neither.
						clusterManager.addDownToCluster(clusterName,tmpSlave.getIp().getHostAddress(), tmpSlave.getPort());
						clusterManager.removeSlaveFromCluster(clusterName,tmpSlave);
						return Boolean.TRUE;
					}
				});
				

			}
		}
		catch(Exception e)
		{
			throw new FailoverException("Try to move dead slave to downs failed",e);
		}
		
		
	}
	

	
	/* (non-Javadoc)
	 * @see com.lorsavia.framework.fusion.persistent.cluster.failover.FailoverService#moveDieSlaveToDown()
	 */
	@Override
	public void moveDieSlaveToDown() throws FailoverException 
	{
		try
		{
			List<RedisInstance> slaves=clusterManager.getAllSlaves(clusterName);
			if(slaves==null)
				return;
			
			for(RedisInstance slave:slaves)
				moveSingleDieSlaveToDown(slave,clusterName);
		}
		catch(Exception e)
		{
			throw new FailoverException("failover failed.",e);
		}
	}
	
	/**
	 * Attaches a recovered down as a slave, preferring a master with no slaves and otherwise the
	 * master with the fewest. It returns after the first attachment, and it removes the down from
	 * the downs only after adding it as a slave.
	 */
	private void setUpSlave(final RedisInstance down) throws Exception
	{
		zkManager.getLockEnv().run(clusterName, ZKPathUtil.slotsSyncPath(clusterName), new ZKLockProtectedTask() {

			@Override
			public Object execute(ZKLock lock, ZKManager zk) throws Exception {
				RedisInstance[] masters= clusterManager.getAllMasters(clusterName);
				
				for(RedisInstance m:masters)
				{
					List<RedisInstance> slaves=clusterManager.getSlavesWithMaster(clusterName,m.getIp(), m.getPort());
					// First pass: the first master in list order that has no slave takes the down.
					if(slaves.size()==0)
					{
						clusterManager.addSlaveToCluster(clusterName,down.getIp(), down.getPort(),m.getIp(), m.getPort());
						clusterManager.removeDownFromCluster(clusterName,down);
						return Boolean.TRUE;
					}
				}
				
				// group slave ids by the id of their master
				List<RedisInstance> slaves= clusterManager.getAllSlaves(clusterName);
				// Keys come from each slave's recorded master, so a master without slaves has no
				// key; the first pass has already handled those.
				HashMap<String,HashSet<String>> ssmap=new HashMap<String,HashSet<String>>();
				for(RedisInstance slave:slaves)
				{
					HashSet<String> ss=ssmap.get(RedisInstance.ipPortID(slave.getMasterIP(), slave.getMasterPort()));
					if(ss==null)
					{
						ss=new HashSet<String>();
						ssmap.put(RedisInstance.ipPortID(slave.getMasterIP(), slave.getMasterPort()), ss);
					}
					
					ss.add(slave.ipPortID());
				}
				
				// Picks the smallest group. On a tie the first key met wins, and HashMap iteration
				// order is unspecified. For example, master A with 2 slaves and master B with 1
				// gives B.
				int min=Integer.MAX_VALUE;
				String fewestSlavesMasterID=null;
				Iterator<String> it=ssmap.keySet().iterator();
				while(it.hasNext())
				{
					String key=it.next();
					HashSet<String> ss=ssmap.get(key);
					if(ss.size()<min)
					{
						min=ss.size();
						fewestSlavesMasterID=key;
						
					}
				}
				
				if(fewestSlavesMasterID!=null)
				{
					// Any slave of the chosen master supplies that master's address, so a match is
					// always found once a key was chosen.
					for(RedisInstance slave:slaves)
					{
						if(RedisInstance.ipPortID(slave.getMasterIP(), slave.getMasterPort()).equals(fewestSlavesMasterID))
						{
							clusterManager.addSlaveToCluster(clusterName,down.getIp(), down.getPort(), slave.getMasterIP(),slave.getMasterPort());
							clusterManager.removeDownFromCluster(clusterName,down);
							return Boolean.TRUE;
						}
						else
							continue;
					}
				}
				
				// Reached only when no slave is listed, so there is no group to join.
				return Boolean.FALSE;
				
			}
		});

	}

	private void moveSingleAliveDownToSlave(RedisInstance down,String clusterName) throws FailoverException
	{
		try
		{
			// Only a down that passes the under-1% test is attached; any exception, including one
			// from setUpSlave, is rethrown as a monitor-data failure.
			if(instanceIsHealthy(down,clusterName))
			{
				setUpSlave(down);
			}
		}
		catch(Exception e)
		{
			throw new FailoverException("get monitor data from zookeeper failed .",e);
		}
		
		
	}
	/* (non-Javadoc)
	 * @see com.lorsavia.framework.fusion.persistent.cluster.failover.FailoverService#moveAliveDownToSlave()
	 */
	@Override
	public void moveAliveDownToSlave() throws FailoverException {
		try
		{
			List<RedisInstance> downs=clusterManager.getAllDowns(clusterName);
			if(downs==null)
				return;
			
			for(RedisInstance down:downs)
				moveSingleAliveDownToSlave(down,clusterName);

		}
		catch(Exception e)
		{
			throw new FailoverException("failover failed.",e);
		}

	}

	/**
	 * True when every registered client reports the same route version, or when no client is
	 * registered; a single differing version makes it false.
	 */
	private boolean isAllClientsRouteTableSyned() throws Exception
	{
		List<ClientInfo> clients=clusterManager.getAllClients(clusterName);
		if(clients==null || clients.size()<=0)
			return true;
		
		BigInteger ver=clients.get(0).getRouteVersion();
		for(int i=1;i<clients.size();i++)
		{
			if(!clients.get(i).getRouteVersion().equals(ver))
				return false;
		}
		
		return true;

	}
	
	
	@Override
	public void checkRoles() throws FailoverException
	{
		try
		{
			// The whole check holds the slot sync lock, so no failover or role move can change the
			// records it reads while it runs.
			zkManager.getLockEnv().run(clusterName, ZKPathUtil.slotsSyncPath(clusterName), new ZKLockProtectedTask() {

				@Override
				public Object execute(ZKLock lock, ZKManager zk) throws Exception {
					//check master
					if(isAllClientsRouteTableSyned())
					{
						// Each of the three phases asks again whether the clients are in sync, and
						// skips its SLAVEOF commands if they are not.
						RedisInstance[] masters= clusterManager.getAllMasters(clusterName);

						for(RedisInstance master:masters)
						{
							try
							{
								ReplicationLink rl=RedisOperator.infoReplication(master.getIp().getAddress(), master.getPort());
								if(rl.isSlave())
								{
									// A recorded master that Redis reports as a replica, as a
									// promoted slave does right after failover, is told to stop
									// replicating.
									RedisOperator.slaveOfNoOne(master.getIp().getAddress(), master.getPort());
								}
							} catch (Exception e)
							{
								//ignored
							}

						}
					}
					
					//check down
					if(isAllClientsRouteTableSyned())
					{
						List<RedisInstance> downs = clusterManager.getAllDowns(clusterName);
						
						for(RedisInstance down:downs)
						{
							try
							{
								ReplicationLink rl=RedisOperator.infoReplication(down.getIp().getAddress(), down.getPort());
								if(rl.isSlave())
								{
									// Downs are detached from replication as well, which covers
									// slaves moved here by moveDieSlaveToDown.
									RedisOperator.slaveOfNoOne(down.getIp().getAddress(), down.getPort());
								}
							} catch (Exception e)
							{
								//ignored
							}
						}
					}
		
					//check slave
					if(isAllClientsRouteTableSyned())
					{
						List<RedisInstance> slaves = clusterManager.getAllSlaves(clusterName);
						for(RedisInstance slave:slaves)
						{
							try
							{
								ReplicationLink rl=RedisOperator.infoReplication(slave.getIp().getAddress(), slave.getPort());
								// A slave is left alone only when it already replicates from its
								// recorded master; otherwise, including when it reports itself as
								// a master, it is pointed at that master.
								if(rl.isSlave() && RedisInstance.isTheSameRedisServer(rl.getMasterHost(), rl.getMasterPort(), slave.getMasterIP(), slave.getMasterPort()))
								{
									continue;
								}
								else
								{
									RedisOperator.slaveOf(slave.getIp().getAddress(), slave.getPort(), slave.getMasterIP().getAddress(), slave.getMasterPort());
								}
							} catch (Exception e)
							{
								//ignored
							}
						}
					}
					
					return Boolean.TRUE;
				}
	
			});
		}
		catch(Exception e)
		{
			throw new FailoverException("checkRoles failed",e);
		}
		
		
	}
	

}
